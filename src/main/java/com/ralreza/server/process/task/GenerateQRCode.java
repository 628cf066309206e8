/*
 * Turns the text of a process attribute into a QR code. The value is read from the state, encoded
 * by ZXing's QRCodeWriter at the configured size and painted pixel by pixel into an RGB image. The
 * image is written as PNG, and those bytes replace the funnel's content with an image/png content
 * type. A missing or empty value, or any encoding or writing failure, ends the task with a
 * ProcessException.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.StringUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.mail.MessagingException;

/**
 * Processing task that encodes the value of a process attribute, such as a generated credential or
 * an authenticator enrolment URI, as a QR code and replaces the document with the PNG image.
 */
@TaskLink(url = GenerateQRCode.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/generateQRCode.png")
public final class GenerateQRCode extends AbstractTask {
	/** The custom link URL specific to this Task type: list and task reference names. */
	public static final String LINK_URL = "/webadmin/task/generateQRCode/%s/%s"; //$NON-NLS-1$

	private static final String PNG_CONTENT_TYPE = "image/png"; //$NON-NLS-1$
	/**
	 * The colours are plain 24-bit RGB values for TYPE_INT_RGB: all channels off for black, all on
	 * for white.
	 */
	private static final int BLACK = 0x000000;
	private static final int WHITE = 0xFFFFFF;

	private String _attributeName = "";
	/**
	 * Width and height both take this value, so 200 asks ZXing for a 200 by 200 pixel code.
	 */
	private int _size = 200;

	/**
	 * @return the attribute whose value is encoded
	 */
	public String getAttributeName() {
		return _attributeName;
	}

	public void setAttributeName(final String attributeName) {
		_attributeName = StringUtils.nullToEmpty(attributeName);
	}

	/**
	 * @return the width and height of the image, in pixels
	 */
	public int getSize() {
		return _size;
	}

	public void setSize(final int size) {
		if (size < 1) {
			throw new IllegalArgumentException(LOGGING.getString("TASK_GENERATE_QR_CODE_SIZE", Integer.toString(size))); //$NON-NLS-1$
		}
		_size = size;
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		final Map<String, String> map = super.getDisplayParameterMap();
		map.put(LOGGING.getString("TASK_GENERATE_QR_CODE_ATTRIBUTE"), getAttributeName()); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_GENERATE_QR_CODE_SIZE_LABEL"), Integer.toString(getSize())); //$NON-NLS-1$
		return map;
	}

	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		final String value = state.getAttributeAsString(getAttributeName());
		// An absent or empty attribute stops the task before any encoding, and the error names the
		// attribute.
		if (StringUtils.isEmpty(value)) {
			throw new ProcessException(LOGGING.getString("TASK_GENERATE_QR_CODE_NO_VALUE", getAttributeName())); //$NON-NLS-1$
		}
		try {
			// The UTF-8 hint makes non-ASCII text go into the code as UTF-8 bytes.
			final BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, getSize(), getSize(),
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")); //$NON-NLS-1$
			// The image takes its size from the matrix rather than from getSize(), so it matches
			// whatever dimensions the writer returned.
			final BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < matrix.getHeight(); y++) {
				for (int x = 0; x < matrix.getWidth(); x++) {
					// Each set bit becomes a black pixel and each clear bit a white one, with no
					// scaling, because the matrix already has the pixel size.
					image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
				}
			}
			final ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png); //$NON-NLS-1$
			// The whole document is replaced by the image bytes, so anything the funnel held
			// before is gone.
			funnel.setBytes(png.toByteArray());
			Json.setContentType(funnel, state, PNG_CONTENT_TYPE);
		} catch (final WriterException | IOException | MessagingException e) {
			throw new ProcessException(e);
		}
	}

	@Override
	public String[] getLinkParams() {
		// The list reference name and the task reference name fill the two placeholders of
		// LINK_URL, in that order.
		return new String[] { getTaskListReferenceName(), getReferenceName() };
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_GENERATE_QR_CODE"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return false;
	}

	@Override
	public GenerateQRCode clone() {
		return (GenerateQRCode) super.clone();
	}
}
