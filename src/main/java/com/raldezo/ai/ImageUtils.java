package com.raldezo.ai;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public final class ImageUtils {
    private ImageUtils() {}
    /**
     * Mean luminance (0.299 R + 0.587 G + 0.114 B) on a grid of about 200 points a side, 0 to 255.
     */
    public static float averageBrightness(Bitmap b){int w=b.getWidth(), h=b.getHeight(), step=Math.max(1,Math.max(w,h)/200); double sum=0; long n=0;
        for(int y=0;y<h;y+=step) for(int x=0;x<w;x+=step){int p=b.getPixel(x,y); sum+=0.299*Color.red(p)+0.587*Color.green(p)+0.114*Color.blue(p); n++;}
        return n==0?0:(float)(sum/n);}
    /**
     * Decodes the file at the largest power-of-two reduction that keeps its longer side at least
     * size, e.g. 4000×3000 for 220 decodes at 1/16 as 250×187.
     */
    public static Bitmap decodeThumbnail(String path,int size){BitmapFactory.Options o=new BitmapFactory.Options(); o.inJustDecodeBounds=true; BitmapFactory.decodeFile(path,o);
        int sample=1; while(Math.max(o.outWidth,o.outHeight)/(sample*2)>=size) sample*=2;
        o=new BitmapFactory.Options(); o.inSampleSize=sample; return BitmapFactory.decodeFile(path,o);}
}
