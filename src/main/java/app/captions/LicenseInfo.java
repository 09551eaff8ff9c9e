/*
 * Mutable license record: type, key, holder, day count, expiry date, expired flag and two message
 * strings.
 */
package app.captions;

import java.util.Calendar;

public final class LicenseInfo
{
    public LicenseType type;
    public String    licenseKey;
    public String    holder;
    public int       days;
    public Calendar  expiryDate;
    public boolean   expired;
    public String    messageFile;
    public String    expiryMessage;
}
