/*
 * Records a content source: up to three file names in fixed slots, a source type code, and a URI
 * or path. parseJson fills these from several alias keys, the Parcel constructor and writeToParcel
 * carry them, and getType infers a type from the first file when none was set.
 */
package draretec.pgsmonitor;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PGSSource {
	final PGSCommand command;
	/**
	 * Three fixed slots, null until something is set: slot 0 from FileOff or FileBase, slot 1 from
	 * FileOn, FileActive or FileCursor, slot 2 from FileThumb or FileTop.
	 */
	private String[] files;
	private int type;
	private String uri;

	public PGSSource(final PGSCommand parent) {
		command= parent;
		files= null;
		type= -1;
		uri= null;
	}

	/**
	 * Reads a count and that many strings, keeping the first three, then the type and the uri,
	 * where an empty string becomes null again.
	 */
	public PGSSource(final PGSCommand parent,final Parcel filesParcel) {
		command= parent;
		files= null;
		type= -1;
		uri= null;
		final int len= filesParcel.readInt();
		if (len > 0) {
			files= new String[3];
			for (int n= 0; n < len; n++) {
				final String filename= filesParcel.readString();
				if (n < 3) {
					files[n]= filename;
				}
			}
		}
		type= filesParcel.readInt();
		String sUri= filesParcel.readString();
		if (sUri.length() > 0) {
			uri= sUri;
		}
	}

	/**
	 * Counts only the leading non-empty slots, e.g. "a", null, "c" counts 1, and writeToParcel
	 * writes just that leading run.
	 */
	public final int getFileCount() {
		int nCount= 0;
		if (files != null) {
			for (int n= 0; n < 3; n++) {
				if (files[n] == null || files[n].length() == 0) {
					break;
				}
				nCount++;
			}
		}
		return nCount;
	}

	public final String getFile(final int index) {
		if (files != null && index >= 0 && index <= 2) {
			if (files[index] != null && files[index].length() != 0) {
				return files[index];
			}
		}
		return null;
	}

	public final void setFile(final int index,final String fileName) {
		if (files == null) {
			files= new String[3];
		}
		if (index >= 0 && index < files.length) {
			files[index]= fileName;
		}
	}

	public final void writeToParcel(final Parcel dest) {
		final int size= getFileCount();
		dest.writeInt(size);
		for (int i= 0; i < size; i++) {
			dest.writeString(files[i]);
		}
		dest.writeInt(type);
		dest.writeString(uri == null ? "" : uri);
	}

	/**
	 * Case-sensitive; LOCAL and BUILTIN both give 1, and unknown names leave the type unchanged.
	 */
	public final void parseType(final String sValue) {
		if (sValue.compareTo("STATION") == 0) {
			type= 0;
		} else if (sValue.compareTo("LOCAL") == 0 || sValue.compareTo("BUILTIN") == 0) {
			type= 1;
		} else if (sValue.compareTo("URI") == 0) {
			type= 2;
		} else if (sValue.compareTo("STORAGE") == 0) {
			type= 3;
		}
	}

	/**
	 * Keys are read in order, so a later alias wins, e.g. FileBase over FileOff, FileCursor over
	 * FileOn and FileActive, and FilePath over URI. A JSONException is printed and the remaining
	 * keys are skipped.
	 */
	public final void parseJson(final JSONObject json) {
		try {
			if (!json.isNull("File")) {
				if (files == null) {
					files= new String[3];
				}
				try {
					final JSONArray jsonArray= json.getJSONArray("File");
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i= 0; i < jsonArray.length(); i++) {
							if (i >= 3) {
								break;
							}
							files[i]= jsonArray.getString(i);
						}
					}
				} catch (final JSONException e) {
					// File may also be a comma-separated string, of which only the first three
					// parts are kept.
					final String sValue= json.getString("File");
					final String[] sArray= sValue.split(",");
					if (sArray.length > 0) {
						for (int i= 0; i < sArray.length; i++) {
							if (i >= 3) {
								break;
							}
							files[i]= sArray[i];
						}
					} else {
						files[0]= sValue;
					}
				}
			}
			if (!json.isNull("FileOff")) {
				if (files == null) {
					files= new String[3];
				}
				files[0]= json.getString("FileOff");
			}
			if (!json.isNull("FileBase")) {
				if (files == null) {
					files= new String[3];
				}
				files[0]= json.getString("FileBase");
			}
			if (!json.isNull("FileOn")) {
				if (files == null) {
					files= new String[3];
				}
				files[1]= json.getString("FileOn");
			}
			if (!json.isNull("FileActive")) {
				if (files == null) {
					files= new String[3];
				}
				files[1]= json.getString("FileActive");
			}
			if (!json.isNull("FileCursor")) {
				if (files == null) {
					files= new String[3];
				}
				files[1]= json.getString("FileCursor");
			}
			if (!json.isNull("FileThumb")) {
				if (files == null) {
					files= new String[3];
				}
				files[2]= json.getString("FileThumb");
			}
			if (!json.isNull("FileTop")) {
				if (files == null) {
					files= new String[3];
				}
				files[2]= json.getString("FileTop");
			}
			if (!json.isNull("FileSource")) {
				final String sValue= json.getString("FileSource");
				parseType(sValue);
			}
			if (!json.isNull("URI")) {
				uri= json.getString("URI");
			}
			if (!json.isNull("FilePath")) {
				uri= json.getString("FilePath");
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no type set, a first file whose extension after the last dot is json in any case gives
	 * 0, e.g. "panel.JSON"; anything else, including no file or a name starting with the dot,
	 * gives 1.
	 */
	public final int getType() {
		if (type == -1) {
			final String sFilename= getFile(0);
			String extension= "";
			if (sFilename != null) {
				final int i= sFilename.lastIndexOf(".");
				if (i > 0) {
					extension= sFilename.substring(i + 1);
				}
				if (extension.compareToIgnoreCase("json") == 0) {
					return 0;
				}
			}
			return 1;
		}
		return type;
	}

	public final void setUri(final String newUri) {
		uri= newUri;
	}

	/**
	 * LOCAL comes back as BUILTIN, and codes outside 0 to 3 give STATION.
	 */
	public final String getTypeName() {
		String sType;
		switch (getType()) {
			case 0:
				sType= "STATION";
				break;
			case 1:
				sType= "BUILTIN";
				break;
			case 2:
				sType= "URI";
				break;
			case 3:
				sType= "STORAGE";
				break;
			default:
				sType= "STATION";
				break;
		}
		return sType;
	}

	public final String getUri() {
		return uri;
	}
}
