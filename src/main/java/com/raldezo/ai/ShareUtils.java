package com.raldezo.ai;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the system share sheet for a text or a picture.
 */
public final class ShareUtils {
    private ShareUtils() {}
    public static void shareText(Context c,String text){Intent i=new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT,text); c.startActivity(Intent.createChooser(i,"مشاركة"));}
    /**
     * The read grant lets the receiving app open a FileProvider or picked-document Uri.
     */
    public static void shareImage(Context c,Uri uri,String text){Intent i=new Intent(Intent.ACTION_SEND); i.setType("image/*"); i.putExtra(Intent.EXTRA_STREAM,uri); i.putExtra(Intent.EXTRA_TEXT,text); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); c.startActivity(Intent.createChooser(i,"مشاركة الصورة"));}
}
