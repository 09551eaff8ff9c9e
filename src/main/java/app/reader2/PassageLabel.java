package app.reader2;

import app.reader.MediaExportHandler;

import app.util3.StringUtils;

public final class PassageLabel extends MediaExportHandler {
	
	public String suffix;
	
	@Override
	public String toString() {
		// host must be a BookDocument or null, otherwise the cast throws.
		BookDocument doc = (BookDocument) host;
		
		// buffer
		StringBuilder text = new StringBuilder();
		
		// doc is set?
		if (doc != null) {
			// The trailing space is kept even when nothing follows.
			text.append(doc.pageLabel).append(" ");
		}
		
		// ref add with source
		if (hasSource()) {
			// When hasSource is true, source must be a Section.
			text.append(((Section) source).level);
		}
		
		// suffix append finally
		if (StringUtils.isNotBlank(suffix)) {
			text.append(":").append(suffix);
		}
		
		// return joined string
		return text.toString();
	}

}
