/*
 * Assigns each bindable property name a fixed integer id, from 0 to 40 with no gaps or repeats, so
 * binding code can refer to properties by number. DataBinderMapperImpl's InnerBrLookup holds the
 * reverse table from these same numbers back to the names. Changing a value here without changing
 * it there makes convertBrIdToString report the wrong name.
 */
package com.zenvalin.magazine;

public class BR {
  /**
   * Id 0 is reserved for _all, which stands for every property at once rather than one named
   * property.
   */
  public static final int _all = 0;

  public static final int accessToken = 32;

  public static final int appActionButtonBackgroundColor = 11;

  public static final int appActionButtonTitleColor = 8;

  public static final int appArchiveButtonBackgroundColor = 1;

  public static final int appArchiveButtonTitleColor = 6;

  public static final int appBannerBackgroundColor = 24;

  public static final int appBannerImage = 35;

  public static final int appBannerImageSize = 28;

  public static final int appBanners = 12;

  public static final int appIcon = 16;

  public static final int appId = 18;

  public static final int appIssueCellBackgroundColor = 29;

  public static final int appIssueCellType = 37;

  public static final int appIssueCoverBackgroundColor = 5;

  public static final int appIssueInfoColor = 26;

  public static final int appIssueTitleColor = 36;

  public static final int appNavBackgroundColor = 19;

  public static final int appNavButtonColor = 31;

  public static final int appNavTitleColor = 13;

  public static final int appPreviewBackgroundColor = 2;

  public static final int appPreviewInfoColor = 3;

  public static final int appPreviewTitleColor = 7;

  public static final int appShelfColorBottom = 38;

  public static final int appShelfColorTop = 15;

  public static final int appShelfImage = 17;

  public static final int appSideBarBackgroundColor = 10;

  public static final int appSideBarBackgroundColorDarker = 30;

  public static final int appSideBarIconColor = 33;

  public static final int appSideBarTextColor = 23;

  public static final int appSideBarTextColorLighten = 27;

  public static final int appSubscribeButtonBackgroundColor = 40;

  public static final int appSubscribeButtonTitleColor = 4;

  public static final int appSubscriptions = 9;

  public static final int bundle = 21;

  public static final int emailReplyTo = 20;

  public static final int emailSenderName = 25;

  public static final int featureGraphic = 22;

  public static final int gradientDrawable = 34;

  public static final int hash = 39;

  /**
   * The ids follow no alphabetical order, so look a property up by name, not by position; for
   * example shelfImageRepeat is 14 while hash is 39.
   */
  public static final int shelfImageRepeat = 14;
}
