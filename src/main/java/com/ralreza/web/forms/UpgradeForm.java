/*
 * Holds the inputs for an upgrade: an uploaded image file with its fingerprint file, or an image
 * location given both as a URL string and as a parsed URL.
 */
package com.ralreza.web.forms;

import java.net.URL;

import org.apache.struts.upload.FormFile;

public class UpgradeForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private FormFile _fingerprintFile;
	private FormFile _imageFile;
	/**
	 * Nothing here keeps _imageURL and _imageURLString in step; each is set on its own.
	 */
	private URL _imageURL;
	private String _imageURLString;

	public FormFile getFingerprintFile() {
		return _fingerprintFile;
	}

	public void setFingerprintFile(FormFile fingerprintFile) {
		_fingerprintFile = fingerprintFile;
	}

	public FormFile getImageFile() {
		return _imageFile;
	}

	public void setImageFile(FormFile imageFile) {
		_imageFile = imageFile;
	}

	public URL getImageURL() {
		return _imageURL;
	}

	public void setImageURL(URL imageURL) {
		_imageURL = imageURL;
	}

	public String getImageURLString() {
		return _imageURLString;
	}

	public void setImageURLString(String imageURLString) {
		_imageURLString = imageURLString;
	}
}
