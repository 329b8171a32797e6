package de.zalriza.android.fritzappcam.mail;

/**
 * A file attached to a mail; its content is released once it has been encoded.
 */
public class Attachment {
	private String fileName;
	private String mimeType;
	private byte[] content;

	public Attachment(final String fileName, final String mimeType, final byte[] content) {
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.content = content;
	}

	public boolean isValid() {
		return fileName != null && fileName.length() > 0
				&& mimeType != null && mimeType.length() > 0
				&& content != null;
	}

	public byte[] getContent() {
		return content;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void releaseContent() {
		content = null;
	}
}
