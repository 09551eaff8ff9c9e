/*
 * Holds what one message dialog shows and does: title, body, checkbox captions, button set,
 * progress mode and a result listener. The fields are loosely typed, so they can hold typed values
 * from the two-string constructor or raw strings from parse.
 */
package app.ui;

import app.captions.DialogButton;
import app.captions.ProgressMode;
import app.util3.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;

public final class MessageInfo
{
	public String title;
	public String body;
	public Serializable checkboxes;
	public Serializable buttons;
	public Object listener;
	public Object progress;

	public MessageInfo(String title, String body)
	{
		this.title = title;
		this.body = body;
		// Defaults are an empty checkbox list, no buttons, no progress and a null listener.
		this.checkboxes = new ArrayList<String>();
		this.buttons = EnumSet.noneOf(DialogButton.class);
		this.progress = ProgressMode.NONE;
	}

	public MessageInfo(final String args)
	{
		parse(args);
	}

	public String getTitle()
	{
		return title != null ? title : "";
	}

	public void useDefaultButtons()
	{
		buttons = EnumSet.of(DialogButton.YES, DialogButton.NO);
	}

	public void parse(final String args)
	{
		// Every field is reset first. The whole args string becomes the title.
		title = args;
		body = null;
		listener = null;
		progress = null;
		buttons = null;
		checkboxes = null;

		int index = 0;
		// The string is split on '-', and the first piece becomes the body. Each later piece is
		// sorted by length. For example, in "hello-ab-123-xyz-9abc", "ab" becomes the listener,
		// "123" becomes the progress because a listener is already set, "xyz" is dropped because
		// both slots are taken, and "9abc" becomes the checkboxes.
		ArrayList<String> lines = StringUtils.splitOn(args, '-', false);

		if (lines.size() > 0)
		{
			body = lines.get(0);

			for (String line : lines)
			{
				if (index > 0)
				{
					switch (line.length())
					{
						case 2:
							if (!StringUtils.isNotBlank((String) listener))
							{
								listener = line;
							}
							break;

						case 3:
							if (!StringUtils.isNotBlank((String) listener) && StringUtils.isAllDigits(line))
							{
								listener = line;
							}
							else if (!StringUtils.isNotBlank((String) progress))
							{
								progress = line;
							}
							break;

						case 4:
							if (StringUtils.startsWithDigit(line) && !StringUtils.isNotBlank((String) checkboxes))
							{
								checkboxes = line;
							}
							else if (!StringUtils.isNotBlank((String) buttons))
							{
								buttons = line;
							}
							break;

						default:
							break;
					}

					// Pieces longer than four characters fill the checkboxes only if that slot is
					// still blank.
					if (line.length() > 4 && StringUtils.isBlank((String) checkboxes))
					{
						checkboxes = line;
					}
				}

				index += 1;
			}
		}
	}
}
