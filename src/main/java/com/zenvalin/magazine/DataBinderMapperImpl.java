/*
 * Turns an inflated view into the generated binding object for one of four layouts, picking a
 * default, large or xlarge variant from the string tag on the view. A layout resource id is first
 * narrowed to a small local id through INTERNAL_LAYOUT_ID_LOOKUP. The switch then compares the tag
 * against the three variant tags for that layout. getLayoutId and convertBrIdToString go the other
 * way, from a tag to a layout id and from a BR number to its property name, using the two nested
 * tables. collectDependencies adds the data binding library's base adapters mapper alongside this
 * one.
 */
package com.zenvalin.magazine;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zenvalin.magazine.databinding.ActivityShelfBindingImpl;
import com.zenvalin.magazine.databinding.ActivityShelfBindingLargeImpl;
import com.zenvalin.magazine.databinding.ActivityShelfBindingXlargeImpl;
import com.zenvalin.magazine.databinding.AppBarReactBindingImpl;
import com.zenvalin.magazine.databinding.AppBarReactBindingLargeImpl;
import com.zenvalin.magazine.databinding.AppBarReactBindingXlargeImpl;
import com.zenvalin.magazine.databinding.AppBarShelfBindingImpl;
import com.zenvalin.magazine.databinding.AppBarShelfBindingLargeImpl;
import com.zenvalin.magazine.databinding.AppBarShelfBindingXlargeImpl;
import com.zenvalin.magazine.databinding.ContentReactBindingImpl;
import com.zenvalin.magazine.databinding.ContentReactBindingLargeImpl;
import com.zenvalin.magazine.databinding.ContentReactBindingXlargeImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 because SparseIntArray.get returns 0 for a key it does not hold, so 0
   * must mean a layout not handled here.
   */
  private static final int LAYOUT_ACTIVITYSHELF = 1;

  private static final int LAYOUT_APPBARREACT = 2;

  private static final int LAYOUT_APPBARSHELF = 3;

  private static final int LAYOUT_CONTENTREACT = 4;

  /**
   * Keyed by R.layout id, so getDataBinder can reject any other layout with one lookup before it
   * reads the view's tag.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zenvalin.magazine.R.layout.activity_shelf, LAYOUT_ACTIVITYSHELF);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zenvalin.magazine.R.layout.app_bar_react, LAYOUT_APPBARREACT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zenvalin.magazine.R.layout.app_bar_shelf, LAYOUT_APPBARSHELF);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.zenvalin.magazine.R.layout.content_react, LAYOUT_CONTENTREACT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A result of 0 means the layout id is not one of the four, and the method falls through to
    // return null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose view has no tag cannot be matched to a variant, so this fails with an
      // exception instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYSHELF: {
          // Each tag names the resource folder and layout; for example
          // layout-large/activity_shelf_0 picks the large variant. The checks are exact matches,
          // so their order does not change the result.
          if("layout-large/activity_shelf_0".equals(tag)) {
            return new ActivityShelfBindingLargeImpl(component, view);
          }
          if("layout-xlarge/activity_shelf_0".equals(tag)) {
            return new ActivityShelfBindingXlargeImpl(component, view);
          }
          if("layout/activity_shelf_0".equals(tag)) {
            return new ActivityShelfBindingImpl(component, view);
          }
          // Reached when the tag is present but matches none of the three variants for this
          // layout.
          throw new IllegalArgumentException("The tag for activity_shelf is invalid. Received: " + tag);
        }
        case  LAYOUT_APPBARREACT: {
          if("layout-large/app_bar_react_0".equals(tag)) {
            return new AppBarReactBindingLargeImpl(component, view);
          }
          if("layout-xlarge/app_bar_react_0".equals(tag)) {
            return new AppBarReactBindingXlargeImpl(component, view);
          }
          if("layout/app_bar_react_0".equals(tag)) {
            return new AppBarReactBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for app_bar_react is invalid. Received: " + tag);
        }
        case  LAYOUT_APPBARSHELF: {
          if("layout-large/app_bar_shelf_0".equals(tag)) {
            return new AppBarShelfBindingLargeImpl(component, view);
          }
          if("layout-xlarge/app_bar_shelf_0".equals(tag)) {
            return new AppBarShelfBindingXlargeImpl(component, view);
          }
          if("layout/app_bar_shelf_0".equals(tag)) {
            return new AppBarShelfBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for app_bar_shelf is invalid. Received: " + tag);
        }
        case  LAYOUT_CONTENTREACT: {
          if("layout-large/content_react_0".equals(tag)) {
            return new ContentReactBindingLargeImpl(component, view);
          }
          if("layout-xlarge/content_react_0".equals(tag)) {
            return new ContentReactBindingXlargeImpl(component, view);
          }
          if("layout/content_react_0".equals(tag)) {
            return new ContentReactBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for content_react is invalid. Received: " + tag);
        }
      }
    }
    // Null tells the caller this mapper does not handle the layout id.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array has no first view to read a tag from.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // For a known layout only the tag check runs. No binding is built in this overload, so every
    // path that does not throw ends in null.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Null and any tag missing from InnerLayoutIdLookup both give 0, the same value used for an
    // unknown layout.
    if (tag == null) {
      return 0;
    }
    // For example layout-xlarge/app_bar_shelf_0 gives R.layout.app_bar_shelf, the same id as the
    // default and large tags for that layout.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an id it lacks, so 14 gives shelfImageRepeat while 41 gives
    // null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Returns one extra mapper, the data binding library's base adapters mapper, so it is
    // consulted as well as this one.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Holds the 41 ids from 0 to 40, matching the values in BR one for one.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(42);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "appArchiveButtonBackgroundColor");
      sKeys.put(2, "appPreviewBackgroundColor");
      sKeys.put(3, "appPreviewInfoColor");
      sKeys.put(4, "appSubscribeButtonTitleColor");
      sKeys.put(5, "appIssueCoverBackgroundColor");
      sKeys.put(6, "appArchiveButtonTitleColor");
      sKeys.put(7, "appPreviewTitleColor");
      sKeys.put(8, "appActionButtonTitleColor");
      sKeys.put(9, "appSubscriptions");
      sKeys.put(10, "appSideBarBackgroundColor");
      sKeys.put(11, "appActionButtonBackgroundColor");
      sKeys.put(12, "appBanners");
      sKeys.put(13, "appNavTitleColor");
      sKeys.put(14, "shelfImageRepeat");
      sKeys.put(15, "appShelfColorTop");
      sKeys.put(16, "appIcon");
      sKeys.put(17, "appShelfImage");
      sKeys.put(18, "appId");
      sKeys.put(19, "appNavBackgroundColor");
      sKeys.put(20, "emailReplyTo");
      sKeys.put(21, "bundle");
      sKeys.put(22, "featureGraphic");
      sKeys.put(23, "appSideBarTextColor");
      sKeys.put(24, "appBannerBackgroundColor");
      sKeys.put(25, "emailSenderName");
      sKeys.put(26, "appIssueInfoColor");
      sKeys.put(27, "appSideBarTextColorLighten");
      sKeys.put(28, "appBannerImageSize");
      sKeys.put(29, "appIssueCellBackgroundColor");
      sKeys.put(30, "appSideBarBackgroundColorDarker");
      sKeys.put(31, "appNavButtonColor");
      sKeys.put(32, "accessToken");
      sKeys.put(33, "appSideBarIconColor");
      sKeys.put(34, "gradientDrawable");
      sKeys.put(35, "appBannerImage");
      sKeys.put(36, "appIssueTitleColor");
      sKeys.put(37, "appIssueCellType");
      sKeys.put(38, "appShelfColorBottom");
      sKeys.put(39, "hash");
      sKeys.put(40, "appSubscribeButtonBackgroundColor");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Three tags per layout, one each for layout, layout-large and layout-xlarge, make twelve
     * entries in all, and the three tags of a layout map to the same R.layout id.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(12);

    static {
      sKeys.put("layout-large/activity_shelf_0", com.zenvalin.magazine.R.layout.activity_shelf);
      sKeys.put("layout-xlarge/activity_shelf_0", com.zenvalin.magazine.R.layout.activity_shelf);
      sKeys.put("layout/activity_shelf_0", com.zenvalin.magazine.R.layout.activity_shelf);
      sKeys.put("layout-large/app_bar_react_0", com.zenvalin.magazine.R.layout.app_bar_react);
      sKeys.put("layout-xlarge/app_bar_react_0", com.zenvalin.magazine.R.layout.app_bar_react);
      sKeys.put("layout/app_bar_react_0", com.zenvalin.magazine.R.layout.app_bar_react);
      sKeys.put("layout-large/app_bar_shelf_0", com.zenvalin.magazine.R.layout.app_bar_shelf);
      sKeys.put("layout-xlarge/app_bar_shelf_0", com.zenvalin.magazine.R.layout.app_bar_shelf);
      sKeys.put("layout/app_bar_shelf_0", com.zenvalin.magazine.R.layout.app_bar_shelf);
      sKeys.put("layout-large/content_react_0", com.zenvalin.magazine.R.layout.content_react);
      sKeys.put("layout-xlarge/content_react_0", com.zenvalin.magazine.R.layout.content_react);
      sKeys.put("layout/content_react_0", com.zenvalin.magazine.R.layout.content_react);
    }
  }
}
