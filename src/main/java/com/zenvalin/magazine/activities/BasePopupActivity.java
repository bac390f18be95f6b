package com.zenvalin.magazine.activities;

/**
 * Base of the screens shown over the shelf as popups (account, redeem, subscribe, info, preview,
 * app pages). On tablets each of them closes itself when its outer layout_container is tapped.
 */
public class BasePopupActivity extends BaseActivity {
}
