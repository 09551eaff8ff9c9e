/*
 * Provides static string helpers: HTML and XML cleanup, digit extraction and lenient integer
 * parsing, splitting and joining, file-name pieces, version comparison, Unicode escape decoding,
 * and a formatter that survives mismatched arguments. The only shared data are constant arrays and
 * compiled patterns, so the methods can be called in any order. Most helpers rest on a few
 * primitives: isBlank and isNotBlank guard inputs, parseIntSafe turns bad or overflowing numbers
 * into 0, and truncate backs stripTrailingPunctuation. Chains such as getBaseName (getFileName,
 * then removeExtension) and parseDigitsInt (keepDigits, then parseFirstInt, firstDigitRun and
 * parseIntSafe) build on these steps.
 */
package app.util3;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StringUtils {
	/**
	 * Indexed by a value from 0 to 15, gives its uppercase hex digit.
	 */
	public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	/**
	 * Group 1 is the optional explicit argument number and group 2 the conversion character, with
	 * flags, width and precision between them; for "%2$-8.3f" group 1 is "2" and group 2 is "f".
	 */
	public static final Pattern FORMAT_SPECIFIER_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?[-#+0,(]*\\d*(?:\\.\\d+)?([a-zA-Z%])");
	/**
	 * Matches a leading "%n$" so safeFormat can swap it for a bare "%" when it formats one
	 * argument alone.
	 */
	public static final Pattern ARG_INDEX_PATTERN = Pattern.compile("^%\\d+\\$");
	private static final Pattern DIVS_PATTERN = Pattern.compile("\\<.*?>");
	
	/**
	 * Repeats until a pass changes nothing, so nested empty divs collapse fully:
	 * "<div><div></div></div>" loses the inner pair first, and the next call removes the now-empty
	 * outer one.
	 */
	public static String removeEmptyDivs(String p_text)
	{
		String cleaned = p_text.replaceAll("<div>\\s*</div>", "");
		
		if (p_text.equals(cleaned))
			return cleaned;
		
		return removeEmptyDivs(p_text.replaceAll("<div>\\s*</div>", ""));
	}
	
	
	/**
	 * Character.isDigit also drops digits from non-Latin scripts, unlike keepDigits, which tests
	 * only '0' to '9'.
	 */
	public static String removeDigits(String p_str)
	{
		final StringBuilder sb = new StringBuilder(p_str.length());
		for (int i=0; i<p_str.length(); i++)
		{
			final char curChar = p_str.charAt(i);
			
			if (!Character.isDigit(curChar))
				sb.append(curChar);
		}
		
		return sb.toString();
	}
	
	
	public static String collapseSpaces(String p_str)
	{
		// Without a double space there is nothing to collapse, so the input is returned without
		// copying.
		if (!p_str.contains("  "))
			return p_str;
		
		boolean hadSpace = false;
		final StringBuilder sb = new StringBuilder(p_str.length());
		
		for (int i=0; i<p_str.length(); i++)
		{
			final char curChar = p_str.charAt(i);
			
			// Only the plain space character counts; tabs and other whitespace are kept as they
			// are.
			if (curChar == ' ')
			{
				if (hadSpace == false)
				{
					hadSpace = true;
					sb.append(curChar);
				}
			}
			else
			{
				hadSpace = false;
				sb.append(curChar);
			}
		}
		
		return sb.toString();
	}
	
	
	public static String stripTrailingPunctuation(String args)
	{
		int index = args.length();
		String punctuation = ":.,;";
		
		// Walks back over any run of the listed marks, so "Note:." becomes "Note" and a string
		// made only of marks becomes "".
		while (index > 0 && punctuation.indexOf(args.charAt(index-1)) >= 0)
			index--;
		
		if (index < args.length())
			args = truncate(index, args);
	
		return args;
	}
	
	
	public static String lastPathSegment(String uri)
	{
        // Text after a trailing slash is empty, so "a/b/" gives "", and a string with no slash
        // comes back whole.
        int index = uri.lastIndexOf("/");
        String baseName = uri;
        
        if (index >= 0)
        	baseName = uri.substring(index+1);
        
        return baseName;
	}

	
	public static String spaceEveryTwoChars(String p_str)
	{
		StringBuilder sb = new StringBuilder();
        
        for ( int i=0; i<p_str.length(); i++)
        {
            // Puts a space before every even index except the first, so "ABCDE" becomes "AB CD E".
            if ((i > 0) && (i%2 == 0))
        		sb.append(" ");
        	
        	sb.append(p_str.charAt(i));
        }
        
        return sb.toString();
	}
	
	
	public static ArrayList<String> splitOn(String p_str, char ch, boolean trimming)
	{
		ArrayList<String> segments = new ArrayList<>();
		int segmentStart = 0;
		
		// Null or empty input gives an empty, mutable list.
		if ((p_str != null) && !p_str.isEmpty())
		{
			for (int i=0; i<p_str.length(); i++)
			{
				if (p_str.charAt(i) == ch)
				{
					String segment = p_str.substring(segmentStart, i);
					
					if (trimming == true)
						segment = segment.trim();
					
					segments.add(segment);
					segmentStart = i + 1;
				}
			}
			
			// A final segment is added only if text follows the last separator, so "a,,b," gives
			// ["a", "", "b"] with no trailing empty entry.
			if (segmentStart < p_str.length())
			{
				String segment = p_str.substring(segmentStart);
				
				if (trimming == true)
					segment = segment.trim();
				
				segments.add(segment);
			}
		}
		
		return segments;
	}
	
	
	public static List<String> splitLines(String body)
	{
		if (body == null)
			return new ArrayList<>();
		
        // Splits on CRLF, LF or a lone CR; String.split drops trailing empty strings, so
        // "a\r\nb\n\n" gives ["a", "b"], and the list returned here has a fixed size, unlike the
        // null case.
        return Arrays.asList(body.split("\\r?\\n|\\r"));
	}
	
	
    public static boolean startsWithDigit(String p_str)
    {
    	if (isBlank(p_str))
    		return false;
    	
        return Character.isDigit(p_str.charAt(0));
    }

	
	public static String keepDigitsAndMinus(String p_str)
	{
		final StringBuilder sb = new StringBuilder(p_str.length());
		for (int i=0; i<p_str.length(); i++)
		{
			final char curChar = p_str.charAt(i);
			
			// Keeps every minus sign wherever it stands, so "-12a-3" gives "-12-3".
			if (Character.isDigit(curChar) || (curChar == '-'))
				sb.append(curChar);
		}
		
		return sb.toString();
	}
	
	
	public static String keepDigits(CharSequence p_str)
	{
		if (p_str == null)
			return null;
		
		final StringBuilder sb = new StringBuilder(p_str.length());
		
		for (int i=0; i<p_str.length(); i++)
		{
			final char curChar = p_str.charAt(i);
			
			// Only the ASCII codes of '0' to '9' pass, so other scripts' digits are dropped.
			if ((curChar >= 48) && (curChar <= 57))
				sb.append(curChar);
		}
		
		return sb.toString();
	}
	
	
    public static String booleanToString(boolean value)
    {
    	if (value)
    		return "true";
    	
    	return "false";
    }
    
    
    public static int compareVersions(String version1, String version2, Pattern pattern)
    {
    	int result = 0;
    	
    	// The default pattern takes up to three dot-separated numbers; a custom pattern needs at
    	// least three groups, because groups 1 to 3 are read below.
    	if (pattern == null)
    		pattern = Pattern.compile( "([0-9]*)[.]?([0-9]*)[.]?([0-9]*)" );
    	
		final Matcher match1 = pattern.matcher(version1);
		final Matcher match2 = pattern.matcher(version2);
    	
    	if (match1.find() && match2.find())
    	{
    		// Empty or absent groups parse to 0, so "2" compares like "2.0.0".
    		final int major1 = parseIntSafe(match1.group(1));
    		final int minor1 = parseIntSafe(match1.group(2));
    		final int build1 = parseIntSafe(match1.group(3));

    		final int major2 = parseIntSafe(match2.group(1));
    		final int minor2 = parseIntSafe(match2.group(2));
    		final int build2 = parseIntSafe(match2.group(3));
    		
			// Compares numerically part by part, so "1.10" is greater than "1.9" because 10 > 9 at
			// the minor part.
			if (major1 > major2)
				result = 1;
			else if (major1 < major2)
				result = -1;
			else if (minor1 > minor2)
				result = 1;
			else if (minor1 < minor2)
				result = -1;
			else if (build1 > build2)
				result = 1;
			else if (build1 < build2)
				result = -1;
    	}
    	
    	return result;
    }
    
    
    public static String unescapeUnicode(String str)
    {
		Pattern pattern = Pattern.compile("(?<!\\\\)\\\\u([0-9a-fA-F]{4})", 0);

        Matcher matcher = pattern.matcher(str);
        StringBuffer sb = new StringBuffer(str.length());
        
        while (matcher.find())
        {
        	int replacement = Integer.parseInt(String.valueOf(matcher.group(1)), 16);
        	// quoteReplacement keeps a decoded '$' or '\' from being read as a group reference.
        	matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) replacement)));
        }
        
        matcher.appendTail(sb);
        str = sb.toString();

        if (str.contains("U+"))
        {
    		// This second form takes any number of hex digits, so it can name code points above
    		// FFFF.
    		pattern = Pattern.compile("U\\+([0-9a-fA-F]+)", 0);
    		matcher = pattern.matcher(str);
    		sb.setLength(0);

            while (matcher.find())
            {
            	int replacement = Integer.parseInt(String.valueOf(matcher.group(1)), 16);
                // Valid code points become one or two chars (a surrogate pair above FFFF); values
                // beyond the Unicode range are cast straight to a char.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(Character.isValidCodePoint(replacement) ? new String(Character.toChars(replacement)) : String.valueOf((char) replacement) ));
            }

            matcher.appendTail(sb);
            str = sb.toString();	
        }
        
        return str;
    }

	
	public static String escapeXml(String input)
	{
		if (input == null)
			input = "";
		
		// Existing "&amp;" is first turned back into "&" so it is not escaped twice. "&" must be
		// handled before the other entities, because they introduce "&" themselves.
		input = input.replace("&amp;", "&");
		input = input.replace("&", "&amp;");
		input = input.replace("\"", "&quot;");
		input = input.replace("'", "&apos;");
		input = input.replace("<", "&lt;");
		input = input.replace(">", "&gt;");
		
		return input;
	}

	
    public static String removeExtension(String fileName)
    {
        if (isNotBlank(fileName))
        {
        	int extIndex = fileName.lastIndexOf('.');
        	
        	// The dot must come after the last separator, so a dot in a directory name is ignored;
        	// ".profile" has its dot at index 0, which is past -1, and so becomes "".
        	if (extIndex > fileName.lastIndexOf(File.separator))
        		fileName = fileName.substring(0, extIndex);
        }
        
        return fileName;
    }
    
    
    public static String getFileName(String fileName)
    {
        if (isNotBlank(fileName))
        {
            // Backslashes become slashes first, so Windows and Unix paths are cut at the same
            // place.
            fileName = fileName.replace("\\", "/");
        	
            if (fileName.contains("/"))
            {
            	int index = fileName.lastIndexOf('/');
                fileName = fileName.substring(index+1);
            }
        }
        else
        {
        	fileName = "";
        }
        
        return fileName;
    }
    
    
    public static String getBaseName(String filePath)
    {
    	// "dir\\report.v2.pdf" gives "report.v2", because only the last extension is removed.
    	return removeExtension(getFileName(filePath));
    }

    
	public static String safeFormat(Locale locale, String format, Object... args)
	{
		if (format == null)
			return "";
		
		// The whole format is tried first; the rebuild below runs only when that throws.
		try
		{
			if (locale != null)
				return String.format(locale, format, args);
			else
				return String.format(format, args);
		}
		catch (IllegalFormatException e)
		{
			final StringBuffer result = new StringBuffer();
			final Matcher matcher = FORMAT_SPECIFIER_PATTERN.matcher(format);
			int currentKeysetIndex = 0;
			
			// Rebuilds the text one specifier at a time. Specifiers whose conversion is not
			// handled here, and those whose argument index is out of range, are copied through
			// unchanged.
			while (matcher.find())
			{
				String full = matcher.group();
				String type = matcher.group(2);
				
				if (type.equals("%"))
				{
					full = "%";
					
				}
				else if ("sSdfeExXocgG".contains(type))
				{
					int argValIndex = currentKeysetIndex;
					
					// An explicit "n$" takes argument n-1 and leaves the running position alone;
					// only specifiers without an index advance it.
					if (matcher.group(1) != null)
						argValIndex = parseIntSafe(matcher.group(1)) - 1;
					else
						currentKeysetIndex++;
					
					Object argVal = null;
					
					if (argValIndex >= 0 && argValIndex < args.length)
					{
						argVal = args[argValIndex];
						
						String argDec = ARG_INDEX_PATTERN.matcher(full).replaceFirst("%");
						
						try
						{
							if (locale != null)
								full = String.format(locale, argDec, argVal);
							else
								full = String.format(argDec, argVal);
						}
						catch(IllegalFormatException ex)
						{
							// A mismatched type falls back to the argument's text: "%d items, %s"
							// with ("x", "y") gives "x items, y".
							full = String.valueOf(argVal);
						}
					}
				}
				
				matcher.appendReplacement(result, Matcher.quoteReplacement(full));
			}
			
			matcher.appendTail(result);
			
			return result.toString();
		}
	}
	
	
	public static String formatNumber(double num)
	{
		// Whole values print without decimals, others with three fixed decimals and a dot: 2.0
		// gives "2", 2.5 gives "2.500".
		if (num%1 == 0)
		{
			return String.format("%d", (long)num);
		}
		else
		{
			return String.format(Locale.US, "%.3f", num);
		}
	}
	
	
	public static boolean toBooleanOr(String p_checkStr, boolean p_default)
	{
		// Only yes/no and true/false, in any case, are understood; any other text gives the
		// default.
		if (isBlank(p_checkStr))
			return p_default;
		else if (p_checkStr.equalsIgnoreCase("yes") || p_checkStr.equalsIgnoreCase("true"))
			return true;
		else if (p_checkStr.equalsIgnoreCase("no") || p_checkStr.equalsIgnoreCase("false"))
			return false;
		else
			return p_default;
	}
	
	
	public static String formatFileSize(long size)
	{
		if (size <= 0)
			return "0";
		
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// Floor of the base-1024 logarithm picks the unit: 1536 gives 1, so 1536/1024 = 1.5 prints
		// as "1.5 KB".
		final int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		
		String fileSize = new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups));
		fileSize += " " + units[digitGroups];
		
		return fileSize;
	}
	
	
	public static String getExtension(String fileName)
	{
		if (isNotBlank(fileName))
		{
			int dotIdx = fileName.lastIndexOf('.');
			// Both slash kinds count as separators here, so "dir.v1\\file" has no extension while
			// "a.tar.gz" gives "gz".
			int separatorIdx = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
			
			if (dotIdx > separatorIdx)
				return fileName.substring(dotIdx+1);
		}
		
		return "";
	}
	
	
	/** Parse the first run of digits anywhere in the string. Returns 0 if none. */
	public static int parseFirstInt(CharSequence s)
	{
		String digits = firstDigitRun(s);
		
		return isNotBlank(digits) ? parseIntSafe(digits) : 0;
	}

	
	public static int parseDigitsInt(CharSequence p_str)
	{
		// keepDigits joins every digit first, so "1-2" parses as 12, whereas parseFirstInt alone
		// would give 1; null input gives 0.
		return parseFirstInt(keepDigits(p_str));
	}

	
	public static int parseTrailingInt(CharSequence p_str)
	{
		String digit = "";
		int digitLength = 0;
		
		if (p_str != null)
		{
			// Scans from the end and stops at the first non-digit once digits have been seen, so
			// "abc12x" gives 12; a minus sign is never read.
			for (int i=p_str.length()-1; i>=0; i--)
			{
				char curChar = p_str.charAt(i);
				
				if ((curChar > 47) && (curChar < 58))
				{
					digit = curChar + digit;
					digitLength++;
				}
				else if (digitLength > 0)
				{
					break;
				}
			}
		}
		
		return isNotBlank(digit) ? parseIntSafe(digit) : 0;
	}

	
	public static boolean isBlank(String p_str)
	{
		return (p_str == null) || p_str.trim().isEmpty();
	}


	public static boolean isNotBlank(String p_str)
	{
		return (p_str != null) && !p_str.trim().isEmpty();
	}


	public static boolean isAllDigits(String p_str)
	{
		if (isBlank(p_str))
			return false;

		for (char ch : p_str.toCharArray())
		{
			if (!Character.isDigit(ch))
				return false;
		}

		return true;
	}

	
	public static boolean isRepeatedChar(char p_char, String p_str)
	{
		int count = 0;
		int length = p_str.length();
		
		// Strings shorter than two characters never count as repeated, so "a" with 'a' is false
		// while "aa" is true.
		if (length > 1)
		{
			for (int i=0; i<length; i++)
			{
				if (p_str.charAt(i) == p_char)
					count++;
			}
			
			return count == length;
		}
		
		return false;
	}

	
	public static boolean isRightToLeft(String p_str)
	{
		int leftToRightCount = 0;
		int rightToLeftCount = 0;
		
		if (isNotBlank(p_str))
		{
			// Steps by code point, so a character outside the Basic Multilingual Plane is counted
			// once, not once per surrogate.
			for (int i=0; i<p_str.length();)
			{
			    int cp = p_str.codePointAt(i);
			    
				i += Character.charCount(cp);
			    
			    byte direction = Character.getDirectionality(cp);
			    
			    if (direction == Character.DIRECTIONALITY_UNDEFINED)
			    {
			        continue;
			        
			    }
			    else if ((direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT)
			    		|| (direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING)
			    		|| (direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE))
			    {
			        leftToRightCount++;
			        
			    }
			    else if ((direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT) 
			    		|| (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC)
			    		|| (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING)
			    		|| (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE))
			    {
			        rightToLeftCount++;
			    }
			}
		}
		
		// Only strong directions are counted and a tie gives false, so text with no letters reads
		// as left-to-right.
		return (rightToLeftCount > leftToRightCount);
	}

	
	public static String join(String delimiter, ArrayList<String> elements)
	{
		final StringBuilder sb = new StringBuilder();

		for (String element : elements)
		{
			// The delimiter is added only once the builder already holds text.
			if (sb.length() > 0)
			{
				sb.append(delimiter);
			}

			sb.append(element);
		}

		return sb.toString();
	}

	
	public static String truncate(int length, String s)
	{
		// A null string or a length of zero or less gives "".
		if ((s == null) || (length <= 0))
			return "";

		return (s.length() > length) ? s.substring(0, length) : s;
	}

	
	/**
	 * Returns the first run of digits anywhere in {@code s} (e.g. {@code "12.5"} gives {@code "12"}, {@code "8 / 10"}
	 * gives {@code "8"}), or {@code ""} if none.
	 */
	public static String firstDigitRun(CharSequence s)
	{
		if (s == null)
			return "";

		int firstDigit = -1;
		int digitCount = 0;

		for (int i=0; i<s.length(); i++)
		{
			char curChar = s.charAt(i);

			// The codes 48 to 57 are ASCII '0' to '9'.
			if ((curChar > 47) && (curChar < 58))
			{
				if (firstDigit < 0)
					firstDigit = i;

				digitCount++;
			}
			else if (digitCount > 0)
			{
				break;
			}
		}

		return (digitCount > 0) ? s.subSequence(firstDigit, firstDigit + digitCount).toString() : "";
	}

	
	public static String normalizePathSeparators(String p_path)
	{
		if (p_path == null)
			p_path = "";
		
		p_path = p_path.replace("/", File.separator);
		p_path = p_path.replace("\\", File.separator);
     
		return p_path;
	}
	
	
	/**
	 * Left-pad {@code value} with zeros to at least {@code width} characters.
	 */
	public static String zeroPad(int value, int width)
	{
		// Padding is inserted after a minus sign, and the sign counts toward the width:
		// zeroPad(-5, 3) gives "-05".
		final StringBuilder sb = new StringBuilder(Integer.toString(value));

		while (sb.length() < width)
			sb.insert(value < 0 ? 1 : 0, '0');

		return sb.toString();
	}

	
	public static int parseIntSafe(String p_str)
	{
		// Blank text, non-numeric text, padded text and values outside the int range all give 0,
		// so callers cannot tell them from a real zero.
		if (isBlank(p_str))
			return 0;

		try
		{
            return Integer.parseInt(p_str);
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}


	/** The text, or "" for null. */
	public static String nullToEmpty(String p_str)
	{
		return p_str != null ? p_str : "";
	}


	/**
	 * Blank, non-numeric, padded and out-of-range text all give 0, as with parseIntSafe.
	 */
	public static long toLong(String p_str)
	{
		if (isBlank(p_str))
			return 0;

		try
		{
			return Long.parseLong(p_str);
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}

}
