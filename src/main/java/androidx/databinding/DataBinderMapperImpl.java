package androidx.databinding;

/**
 * The app's merged mapper, which DataBindingUtil creates by this name. It adds the mapper of this
 * package, and that one brings in the base adapters' mapper through collectDependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.zenvalin.magazine.DataBinderMapperImpl());
  }
}
