/*
 * Holds a length as a value in thousandths plus a unit code, set by parseSize from text matched
 * with the command's sizePattern, and converts it using screen metrics from the shared PGSCommand.
 * getHorizontal and getVertical give integer pixels and differ only for pu, which scales by screen
 * width or height against the base size. toPixels gives the float figure used for text size.
 * Parcels carry the value, then the unit.
 */
package draretec.pgsmonitor;

import android.os.Parcel;

import java.util.regex.Matcher;

// The value is kept in thousandths; -2 stands for CONTENT and -1 for PARENT.
// Units: 0 px, 1 pu, 2 pt, 3 mm, 4 dp.
public final class PGSSize {
	final PGSCommand command;
	private int value;
	private int unit;

	public PGSSize(final PGSCommand parent) {
		command= parent;
		value= -2;
		unit= 1;
	}

	public PGSSize(final PGSCommand parent,final int initialValue,final int initialUnit) {
		command= parent;
		value= initialValue;
		unit= initialUnit;
	}

	public PGSSize(final PGSCommand parent,final Parcel sizeParcel) {
		command= parent;
		value= sizeParcel.readInt();
		unit= sizeParcel.readInt();
	}

	/**
	 * Negative values are not special-cased here, each result is doubled, and an unknown unit
	 * gives 0; e.g. 12pt, stored as 12000, gives 24.
	 */
	public final float toPixels() {
		float pixels= 0;
		switch (unit) {
			case 1:
				pixels= (float) value * command.screenHeight / PGSCommand.baseHeight / 1000F * 72F / command.dpi * 2F;
				break;
			case 0:
				pixels= value * 72F / command.dpi / 1000F * 2F;
				break;
			case 2:
				pixels= value / 1000f * 2F;
				break;
			case 3:
				pixels= value * 72F / 25.4F / 1000F * 2F;
				break;
			case 4:
				pixels= (float) value * command.densityPercent / 100F / 1000F * 72F / command.dpi * 2F;
				break;
		}
		return pixels;
	}

	/**
	 * CONTENT and PARENT match in any case. Otherwise the number is multiplied by 1000 and
	 * truncated, and the suffix picks the unit, with unknown suffixes meaning pu; e.g. a value
	 * group "1.5" with "mm" gives 1500 in unit 3. Text the pattern does not match leaves 0 px.
	 */
	public final PGSSize parseSize(final String sSize) {
		if (sSize.compareToIgnoreCase("CONTENT") == 0) {
			value= -2;
			unit= 0;
		} else if (sSize.compareToIgnoreCase("PARENT") == 0) {
			value= -1;
			unit= 0;
		} else {
			value= 0;
			unit= 0;
			try {
				final Matcher m= command.sizePattern.matcher(sSize);
				if (m.find() && m.groupCount() == 2) {
					final String sValue= m.group(1);
					if (sValue != null) {
						value= (int) (Double.parseDouble(sValue) * 1000);
					}
					final String sToken= m.group(2);
					if (sToken != null) {
						if (sToken.compareToIgnoreCase("px") == 0) {
							unit= 0;
						} else if (sToken.compareToIgnoreCase("pu") == 0) {
							unit= 1;
						} else if (sToken.compareToIgnoreCase("pt") == 0) {
							unit= 2;
						} else if (sToken.compareToIgnoreCase("mm") == 0) {
							unit= 3;
						} else if (sToken.compareToIgnoreCase("dp") == 0) {
							unit= 4;
						} else {
							unit= 1;
						}
					}
				}
			} catch (final IllegalStateException ignored) {
				// A matcher failure falls back to CONTENT's value and keeps unit 0.
				value= -2;
			} catch (final IndexOutOfBoundsException ignored) {
				value= -2;
			}
		}
		return this;
	}

	public final void writeToParcel(final Parcel dest) {
		dest.writeInt(value);
		dest.writeInt(unit);
	}

	/**
	 * Integer math truncates, e.g. 10mm (10000) at dpi 160 gives 1600000 / 25400 = 62; negative
	 * values come back unchanged.
	 */
	public final int getHorizontal() {
		int pixels= 0;
		if (value < 0) {
			return value;
		}
		switch (unit) {
			case 1:
				pixels= value * command.screenWidth / PGSCommand.baseWidth / 1000;
				break;
			case 0:
				pixels= value / 1000;
				break;
			case 2:
				pixels= value * command.dpi / 72 / 1000;
				break;
			case 3:
				pixels= value * command.dpi / 25400;
				break;
			case 4:
				pixels= value * command.densityPercent / 100 / 1000;
				break;
		}
		return pixels;
	}

	public final int getVertical() {
		int pixels= 0;
		if (value < 0) {
			return value;
		}
		switch (unit) {
			case 1:
				pixels= value * command.screenHeight / PGSCommand.baseHeight / 1000;
				break;
			case 0:
				pixels= value / 1000;
				break;
			case 2:
				pixels= value * command.dpi / 72 / 1000;
				break;
			case 3:
				pixels= value * command.dpi / 25400;
				break;
			case 4:
				pixels= value * command.densityPercent / 100 / 1000;
				break;
		}
		return pixels;
	}
}
