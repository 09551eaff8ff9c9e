/*
 * Pairs a mutable label with an integer code and compares instances by both.
 */
package app.util3;

public final class IdentifiedString {
    public String label;
    public int code;

    @Override
    public final boolean equals(Object obj) {
        // Equality needs the same code and, if both labels pass isNotBlank, equal labels; if
        // neither label passes, their content is ignored.
        if (obj instanceof IdentifiedString identifiedString) {
            return identifiedString.code == code &&
                    (StringUtils.isNotBlank(identifiedString.label) && StringUtils.isNotBlank(label)
                            ? identifiedString.label.equals(label)
                            : !StringUtils.isNotBlank(identifiedString.label) && !StringUtils.isNotBlank(label));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Labels failing isNotBlank add 0, matching equals.
        return 31 * code + (StringUtils.isNotBlank(label) ? label.hashCode() : 0);
    }
}
