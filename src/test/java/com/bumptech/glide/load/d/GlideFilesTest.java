/*
 * Robolectric tests of the three Glide adapters under load.d, with native graphics so that Bitmap
 * pixels are real. gif() encodes a two-frame GIF and decoder() reads it back, so each test starts
 * from an input whose frames and bytes are known.
 */
package com.bumptech.glide.load.d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.d.e.GifFrameResourceDecoder;
import com.bumptech.glide.load.d.f.BitmapDrawableTranscoder;
import com.bumptech.glide.load.d.f.GifDrawableBytesTranscoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.UnitTransformation;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawableResource;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A two-frame GIF, 8x6: red, then blue. */
    private static byte[] gif() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(out);
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            Bitmap frame = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            // Solid colours keep close enough to themselves through the encoder's colour reduction
            // for the threshold checks below.
            encoder.addFrame(frame);
        }
        encoder.finish();
        return out.toByteArray();
    }

    private static StandardGifDecoder decoder(byte[] gif) {
        // BitmapPoolAdapter keeps no bitmaps, so the decoder gets fresh bitmaps for its frames.
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        decoder.read(gif);
        return decoder;
    }

    @Test
    public void frameDecoderGivesTheNextFrame() {
        StandardGifDecoder decoder = decoder(gif());
        // Two advances put the decoder on the second, blue frame.
        decoder.advance();
        decoder.advance();
        // The requested 1x1 size is ignored, so the frame keeps the GIF's 8x6 size.
        Bitmap frame = new GifFrameResourceDecoder(new BitmapPoolAdapter()).decode(decoder, 1, 1, new Options()).get();
        assertEquals(8, frame.getWidth());
        assertEquals(6, frame.getHeight());
        int pixel = frame.getPixel(3, 3);
        // Thresholds are used instead of equality, because the GIF's palette may not hold exactly
        // Color.BLUE.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }

    @Test
    public void bitmapTranscoderGivesADrawableOfTheBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        BitmapResource resource = BitmapResource.obtain(bitmap, new BitmapPoolAdapter());
        // assertSame shows that the drawable wraps the input bitmap itself.
        assertSame(bitmap, new BitmapDrawableTranscoder(context.getResources()).transcode(resource, new Options()).get().getBitmap());
    }

    @Test
    public void gifTranscoderGivesTheGifsBytes() {
        byte[] gif = gif();
        StandardGifDecoder decoder = decoder(gif);
        // One advance reaches the first frame, which GifDrawable receives as its first frame.
        decoder.advance();
        GifDrawable drawable = new GifDrawable(context, decoder, UnitTransformation.get(), 8, 6, decoder.getNextFrame());
        // The transcoder must return exactly the bytes that were read, not a re-encoding.
        assertArrayEquals(gif, new GifDrawableBytesTranscoder().transcode(new GifDrawableResource(drawable), new Options()).get());
    }
}
