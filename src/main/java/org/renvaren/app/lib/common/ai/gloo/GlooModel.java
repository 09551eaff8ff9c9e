/*
 * Holds one model entry from the Gloo models list as Gson fills it, and turns its free-form
 * pricing JSON into a short display string. getPricing walks the pricing element recursively. It
 * keeps only prices that have no key, or whose own key or enclosing object names a per-million
 * unit, and it skips per-thousand keys. Labels come from keys with the unit words stripped and
 * then title-cased. Numeric values get a dollar sign, so {"input_per_1m": 0.5, "output_per_1m":
 * 1.5} becomes "Input: $0.5, Output: $1.5".
 */
package org.renvaren.app.lib.common.ai.gloo;

import com.google.gson.annotations.SerializedName;

import app.util3.StringUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public class GlooModel {
    @SerializedName("deprecation_note")
    private String mDeprecationNote;
    @SerializedName("description")
    private String mDescription;
    @SerializedName("family")
    private String mFamily;
    @SerializedName("id")
    private String mId;
    @SerializedName("is_deprecated")
    private boolean mIsDeprecated;
    @SerializedName("name")
    private String mName;
    /**
     * Kept as a raw JsonElement because the pricing shape varies; getPricing reads this first and
     * falls back to price.
     */
    @SerializedName("pricing")
    private JsonElement mPricing;
    @SerializedName("price")
    private JsonElement mPrice;
    @SerializedName("provider_id")
    private String mProviderId;
    @SerializedName("supports_tools")
    private boolean mSupportsTools;
    @SerializedName("supports_vision")
    private boolean mSupportsVision;

    /**
     * Inside an object whose key names a per-million unit, every primitive child counts and is
     * labeled by its own key, so {"per_1m": {"input": 0.5}} gives "Input: $0.5". Nested objects
     * recurse, while arrays and nulls are skipped.
     */
    private static void appendMillionPricingObjectText(StringBuilder builder, JsonObject pricingObject) {
        for (Map.Entry<String, JsonElement> entry : pricingObject.entrySet()) {
            JsonElement value = entry.getValue();

            if (value == null || !(value instanceof JsonPrimitive)) {
                if (value != null && (value instanceof JsonObject)) {
                    appendMillionPricingObjectText(builder, value.getAsJsonObject());
                }

                continue;
            }

            String label = getPricingLabel("", entry.getKey());
            appendPricingItem(builder, label, value);
        }
    }

    /**
     * Adds nothing when the value formats as blank. Otherwise it puts a comma before any earlier
     * items and leaves out the label prefix when the label is blank.
     */
    private static void appendPricingItem(StringBuilder builder, String label, JsonElement value) {
        String pricingValue = getPricingValue(value);

        if (StringUtils.isNotBlank(pricingValue)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }

            if (StringUtils.isNotBlank(label)) {
                builder.append(label);
                builder.append(": ");
            }

            builder.append(pricingValue);
        }
    }

    private static void appendPricingObjectText(StringBuilder builder, String parentKey, JsonObject pricingObject) {
        for (Map.Entry<String, JsonElement> entry : pricingObject.entrySet()) {
            appendPricingText(builder, parentKey, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Dispatches on the JSON kind. A primitive outside a million object is kept only if its key is
     * a million key or blank, so a lone {"input": 0.5} produces no text. A nested object without a
     * million key passes its cleaned label down as parentKey, so {"gpt": {"per_1m": 2}} gives
     * "Gpt: $2".
     */
    private static void appendPricingText(StringBuilder builder, String parentKey, String key, JsonElement value) {
        // Per-thousand keys such as input_per_1k or per_1000_tokens are dropped together with
        // everything under them.
        if (value == null || (value instanceof JsonNull) || isThousandPriceKey(key)) {
            return;
        } else if (value instanceof JsonPrimitive) {
            if (isMillionPriceKey(key) || StringUtils.isBlank(key)) {
                String label = getPricingLabel(parentKey, key);
                appendPricingItem(builder, label, value);
            }
        } else if (value instanceof JsonArray) {
            // Array elements inherit the array's key and parent label.
            JsonArray array = (JsonArray) value;
            for (JsonElement element : array) {
                appendPricingText(builder, parentKey, key, element);
            }
        } else if (value instanceof JsonObject) {
            if (isMillionPriceKey(key)) {
                appendMillionPricingObjectText(builder, value.getAsJsonObject());

                return;
            }

            String label = getPricingLabel(parentKey, key);
            appendPricingObjectText(builder, label, value.getAsJsonObject());
        }
    }

    /**
     * Formats a number as a plain-text decimal rather than in scientific notation
     * (e.g., `0.0000003` over `3E-7`). Trailing zeroes are dropped (e.g., `3.00` displays as `3`).
     *
     * @param numberText The numeric-eligible number.
     * @return A trimmed, plain-text number, otherwise the original value.
     */
    private static String formatPriceNumber(String numberText) {
        String output = numberText;

        try {
            BigDecimal decimal = new BigDecimal(numberText);
            // Zero is rebuilt with scale 0 so 0.000 prints as 0. Other values print without an
            // exponent, so 1.5E+2 becomes 150.
            BigDecimal normalized = decimal.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : decimal.stripTrailingZeros();
            output = normalized.toPlainString();
        } catch (NumberFormatException ignored) {
            // Callers only pass numeric text; otherwise the original value is kept.
        }

        return output;
    }

    /**
     * Uses the parent label when one is set; otherwise it cleans the key. Separators become
     * spaces, then unit words (per 1m, million, tokens, price, cost, usd) are removed regardless
     * of case, so input_per_1m becomes Input.
     */
    private static String getPricingLabel(String parentKey, String key) {
        String label = StringUtils.isNotBlank(parentKey) ? parentKey : key;

        if (label == null) {
            label = "";
        }

        label = label.replace('_', ' ').replace('-', ' ');
        label = label.replaceAll("(?i)\\b(per\\s*)?1\\s*m\\b", "");
        label = label.replaceAll("(?i)\\bper\\s*million\\b", "");
        label = label.replaceAll("(?i)\\bmillion\\b", "");
        label = label.replaceAll("(?i)\\btokens?\\b", "");
        label = label.replaceAll("(?i)\\bprice\\b", "");
        label = label.replaceAll("(?i)\\bcost\\b", "");
        label = label.replaceAll("(?i)\\busd\\b", "");
        label = label.trim().replaceAll("\\s+", " ");

        // A key made only of unit words, such as price_per_1m, cleans to blank and gets the label
        // 1M instead.
        if (StringUtils.isBlank(label) && isMillionPriceKey(key)) {
            label = "1M";
        }

        return toTitleCase(label);
    }

    private static String getPricingText(JsonElement pricing) {
        StringBuilder builder = new StringBuilder();
        appendPricingText(builder, "", "", pricing);
        return builder.toString();
    }

    /**
     * Numbers, and strings in plain decimal form such as "0.50", are formatted and get a dollar
     * sign ("$0.5"). Other text, such as "free" or the string "1e-7", is returned unchanged, and
     * non-primitives give "".
     */
    private static String getPricingValue(JsonElement value) {
        if (value == null || !(value instanceof JsonPrimitive)) {
            return "";
        }

        JsonPrimitive primitive = value.getAsJsonPrimitive();

        if (primitive.isNumber()) {
            String numberText = primitive.getAsString();
            numberText = formatPriceNumber(numberText);

            return "$" + numberText;
        }

        String text = primitive.getAsString();

        if (isNumber(text)) {
            text = formatPriceNumber(text);

            return "$" + text;
        }

        return text;
    }

    private static boolean isMillionPriceKey(String key) {
        String normalizedKey = normalizePricingKey(key);

        return (normalizedKey.contains("1m") ||
                normalizedKey.contains("million") ||
                normalizedKey.contains("1000000"));
    }

    private static boolean isNumber(String text) {
        return (StringUtils.isNotBlank(text) && text.trim().matches("-?\\d+(\\.\\d+)?"));
    }

    private static boolean isThousandPriceKey(String key) {
        String normalizedKey = normalizePricingKey(key);

        // The 1000000 substring is removed before the 1000 check, so a per-million key is not also
        // treated as per-thousand.
        return (normalizedKey.contains("1k") ||
                normalizedKey.contains("thousand") ||
                normalizedKey.replace("1000000", "").contains("1000"));
    }

    private static String normalizePricingKey(String key) {
        if (key == null) {
            key = "";
        }

        return key.toLowerCase().replace("_", "").replace("-", "").replace(" ", "");
    }

    /**
     * Splits on spaces, skips blank pieces and upper-cases only each first letter, so "gpt 4o"
     * becomes "Gpt 4o".
     */
    private static String toTitleCase(String text) {
        if (text == null) {
            text = "";
        }

        StringBuilder builder = new StringBuilder();
        String[] words = text.split(" ");

        for (String word : words) {
            if (!StringUtils.isNotBlank(word)) {
                continue;
            }

            if (builder.length() > 0) {
                builder.append(" ");
            }

            builder.append(Character.toUpperCase(word.charAt(0)));

            if (word.length() > 1) {
                builder.append(word.substring(1));
            }
        }

        return builder.toString();
    }

    public String getDeprecationNote() {
        return mDeprecationNote;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getFamily() {
        return mFamily;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * An empty result from pricing, including when that field is absent, falls back to price; if
     * both are empty the result is "".
     */
    public String getPricing() {
        String value = getPricingText(mPricing);

        if (StringUtils.isBlank(value)) {
            value = getPricingText(mPrice);
        }

        return value;
    }

    public String getProviderId() {
        return mProviderId;
    }

    public boolean isDeprecated() {
        return mIsDeprecated;
    }

    public boolean isSupportsTools() {
        return mSupportsTools;
    }

    public boolean isSupportsVision() {
        return mSupportsVision;
    }
}
