/*
 * Draws a shaded round sprite of one RGB color as a 2r-square image. All the work happens in
 * startProduction, which shades each pixel inside the circle by its distance from a light point,
 * blends the rim, and sends the rows straight to the consumer it is handed. The registration
 * methods keep no consumers.
 */
package jp.torlevan.blockbreak;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

public class BlockImage implements ImageProducer {

  private int iColor;
  private int iRadius;

  public BlockImage(int iColor, int iRadius) {
    super();
    this.iColor = iColor;
    this.iRadius = iRadius;
  }

  /*
   * (non-Javadoc)
   * @see java.awt.image.ImageProducer#addConsumer(java.awt.image.ImageConsumer)
   */
  public void addConsumer(ImageConsumer ic) {
  }

  /*
   * (non-Javadoc)
   * @see java.awt.image.ImageProducer#isConsumer(java.awt.image.ImageConsumer)
   */
  public boolean isConsumer(ImageConsumer ic) {
    return false;
  }

  /*
   * (non-Javadoc)
   * @see
   * java.awt.image.ImageProducer#removeConsumer(java.awt.image.ImageConsumer)
   */
  public void removeConsumer(ImageConsumer ic) {
  }

  /*
   * (non-Javadoc)
   * @see java.awt.image.ImageProducer#requestTopDownLeftRightResend(java.awt.image.ImageConsumer)
   */
  public void requestTopDownLeftRightResend(ImageConsumer ic) {
  }

  /*
   * (non-Javadoc)
   * @see java.awt.image.ImageProducer#startProduction(java.awt.image.ImageConsumer)
   */
  public void startProduction(ImageConsumer ic) {
    // Holds (2r)^2 pixels, since r*r*4 equals that, indexed as i + j*2r.
    int[] image = new int[iRadius * iRadius * 4];
    ic.setDimensions(iRadius * 2, iRadius * 2);
    ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.SINGLEPASS
        | ImageConsumer.SINGLEFRAME | ImageConsumer.COMPLETESCANLINES);
    ColorModel cm = ColorModel.getRGBdefault();
    ic.setColorModel(cm);

    // The light point sits right of and above center; for r = 12 it is at (16, 8).
    int iLightX = iRadius * 4 / 3;
    int iLightY = iRadius * 2 / 3;
    float[] hsbvals = new float[3];
    for (int j = 0; j < iRadius * 2; j++) {
      for (int i = 0; i < iRadius * 2; i++) {
        int x = i - iRadius;
        int y = j - iRadius;
        // Pixels beyond radius minus one get 0xFFFFFF, which has zero alpha in the default RGB
        // model and so is transparent, though its channels read as white.
        if (x * x + y * y > (iRadius - 1) * (iRadius - 1)) {
          image[i + j * iRadius * 2] = 0xFFFFFF;
        } else {
          double d = Math.sqrt((iLightX - i) * (iLightX - i)
              + (iLightY - j) * (iLightY - j));
          Color.RGBtoHSB((iColor >> 16) & 0xFF, (iColor >> 8) & 0xFF,
              iColor & 0xFF, hsbvals);
          // Darkens by distance from the light and adds 0.05 of brightness at the light itself;
          // for r = 12 the center (12, 12) is about 5.66 away and loses about 0.19.
          hsbvals[2] -= d / (iRadius * 2) - 0.05;
          if (hsbvals[2] < 0)
            hsbvals[2] = 0;
          if (hsbvals[2] > 1)
            hsbvals[2] = 1;
          image[i + j * iRadius * 2] = 0xFF000000
              | Color.HSBtoRGB(hsbvals[0], hsbvals[1], hsbvals[2]);
        }
      }
    }
    int[] image2 = new int[image.length];
    System.arraycopy(image, 0, image2, 0, image.length);
    for (int j = 0; j < iRadius * 2; j++) {
      for (int i = 0; i < iRadius * 2; i++) {
        int x = i - iRadius;
        int y = j - iRadius;
        if (x * x + y * y > iRadius * iRadius)
          continue;
        // Only the ring between radius minus one and radius is blended, by averaging each channel
        // over the 3x3 neighbourhood. Reading from the first pass and writing into the copy keeps
        // the averages from feeding each other. Out-of-range and transparent neighbours count as
        // 255, so the rim fades toward white and becomes opaque.
        if (x * x + y * y > (iRadius - 1) * (iRadius - 1)) {
          int r = 0;
          int g = 0;
          int b = 0;
          int k, l;
          for (l = -1; l <= 1; l++) {
            for (k = -1; k <= 1; k++) {
              if (i + k >= 0 && i + k < iRadius * 2 && j + l >= 0
                  && j + l < iRadius * 2) {
                r += (image[i + k + (j + l) * iRadius * 2] >> 16) & 0xFF;
                g += (image[i + k + (j + l) * iRadius * 2] >> 8) & 0xFF;
                b += image[i + k + (j + l) * iRadius * 2] & 0xFF;
              } else {
                r += 0xFF;
                g += 0xFF;
                b += 0xFF;
              }
            }
          }
          r /= 9;
          g /= 9;
          b /= 9;
          image2[i + j * iRadius * 2] = 0xFF000000 | (r << 16) | (g << 8)
              | b;
        }
      }
    }
    image = image2;

    int i;
    for (i = 0; i < iRadius * 2; i++) {
      // Sends one row per call, starting at offset i*2r with a scan size of one row.
      ic.setPixels(0, i, iRadius * 2, 1, cm, image, i * iRadius * 2, iRadius
          * 2);
    }
    ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
    System.gc();
  }
}
