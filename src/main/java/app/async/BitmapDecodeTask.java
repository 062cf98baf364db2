/*
 * Decodes a batch of input streams into bitmaps on the AsyncTask background thread, using one
 * shared BitmapFactory.Options. The base class's doInBackground calls process and hands the list
 * to its listener. A set loop callback may swap each stream before it is decoded.
 */
package app.async;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.ArrayList;

public class BitmapDecodeTask extends CallbackAsyncTask<InputStream, InputStream, InputStream, Bitmap, ArrayList<Bitmap>>{

    private BitmapFactory.Options decodeOptions;

    public BitmapDecodeTask(BitmapFactory.Options options){
        decodeOptions = options;
    }

    @Override
    protected ArrayList<Bitmap> process(InputStream[] streams) {
        if(streams == null){
            return null;
        }
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        if(isCancelled()){
            return null;
        }
        // Each stream is closed after its decode attempt, whether or not decoding worked. A
        // cancellation between items returns null and drops the bitmaps decoded so far.
        for(int i=0;i<streams.length;i++){
            if(isCancelled()){
                return null;
            }
            if(loopCallback != null){
                streams[i] = loopCallback.onLoop(BitmapDecodeTask.this, i, streams[i]);
            }
            try{
                bitmaps.add(BitmapFactory.decodeStream(streams[i], null, decodeOptions));
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                streams[i].close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return bitmaps;
    }
}
