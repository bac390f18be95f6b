package com.zenvalin.magazine.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content handed to the system share sheet: a link as text (TYPE_URL), or a text with a JPEG
 * image file (TYPE_IMAGE), which is shared through the app's FileProvider.
 */
public class ContentItem {

    public static final int TYPE_URL = 1;
    public static final int TYPE_IMAGE = 2;

    private int type;
    private String text;
    private String imagePath;

    public ContentItem(int type, String text, String imagePath) {
        this.type = type;
        this.text = text;
        this.imagePath = imagePath;
    }

    public Intent getShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (type == TYPE_IMAGE && imagePath != null) {
            Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(imagePath));
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        return intent;
    }
}
