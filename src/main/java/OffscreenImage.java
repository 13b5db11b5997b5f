/*
 * Wraps a MIDP Image with an optional clip size. getWidth and getHeight report the clip dimensions
 * when they are set and the image size otherwise. Graphics exists only for mutable images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Offscreen image buffer with clipping and pixel-array access.
public final class OffscreenImage
{
   Image                image;
   Graphics             graphics;
   int[]                pixels;
   int[][]              pixelRows;
   int                  clipX;
   int                  clipY;
   int                  clipWidth;
   int                  clipHeight;

   private                    OffscreenImage(Image img)
   {
      image    = img;
      // Images loaded from resources may be immutable. Then graphics stays null and resetClip
      // leaves the Graphics untouched.
      if(image.isMutable())
         graphics = img.getGraphics();
   }

   public                     OffscreenImage(int width, int height)
   {
      image       = Image.createImage(width, height);
      graphics    = image.getGraphics();
   }

   public                     OffscreenImage(int resource_id)
   {
      this(DeviceInput.loadImage(resource_id));
   }

   public final void          resetClip(int id, int width, int height)
   {
      clipX          = 0;
      clipY          = 0;
      clipWidth       = width;
      clipHeight      = height;
      // Clips to the given size only when both dimensions are nonzero; otherwise it clips to the
      // whole image.
      if(image.isMutable())
      {
         if(hasClip())
            graphics.setClip(0, 0, width, height);
         else
            graphics.setClip(0, 0, image.getWidth(), image.getHeight());
      }
   }

   public final boolean       hasClip()
   {
      return clipWidth != 0 && clipHeight != 0;
   }

   public final int           getHeight()
   {
      // Each dimension is checked on its own. A clip of 0 × 50 makes getHeight return 50 but
      // getWidth return the image width.
      if(clipHeight != 0)
         return clipHeight;
      else
         return image.getHeight();
   }

   public final void          readPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height)
   {
      if(hasClip())
      {
      }
      image.getRGB(pixels, offset, scanlength, x, y, width, height);
   }

   public final int           getWidth()
   {
      if(clipWidth != 0)
         return clipWidth;
      else
         return image.getWidth();
   }

}
