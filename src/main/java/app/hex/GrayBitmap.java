package app.hex;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * Luminance source built from the gray values of an Android bitmap.
 */
public final class GrayBitmap extends LuminanceSource {

	/**
	 * The byte array containing the pixmap.
	 */
	public final byte[]	pixels;

	/**
	 * <p>
	 * Creates a new instance using the given Bitmap
	 * </p>
	 * 
	 * @param bitmap
	 *            the bitmap whose pixels are converted to gray values
	 */
	public GrayBitmap(Bitmap bitmap){
		// getPixels yields ARGB ints, and the alpha channel is ignored below.
		super(bitmap.getWidth(), bitmap.getHeight());
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		this.pixels = new byte[width * height];

		for (int y = 0; y < height; y++){
			int offset = y * width;
			for (int x = 0; x < width; x++){
				int pixel = pixels[offset + x];
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8) & 0xff;
				int b = pixel & 0xff;
				if (r == g && g == b){
					// Image is already greyscale, so pick any channel.
					this.pixels[offset + x] = (byte) r;
				} else {
					// Calculate luminance cheaply, favoring green.
					this.pixels[offset + x] = (byte) ((r + g + g + b) >> 2);
				}
			}
		}

	}

	@Override
	public byte[] getMatrix(){
		// This returns the internal array itself.
		return pixels;
	}

	@Override
	public byte[] getRow(int y, byte[] row){
		if (y < 0 || y >= getHeight()){
			throw new IllegalArgumentException("Requested row is outside the image: " + y);
		}
		int width = getWidth();
		// A caller's row is reused when it is long enough. Otherwise a new row is allocated.
		if (row == null || row.length < width){
			row = new byte[width];
		}
		System.arraycopy(pixels, y * width, row, 0, width);
		return row;
	}

}
