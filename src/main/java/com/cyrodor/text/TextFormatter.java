package com.cyrodor.text;

/**
 * Thin interface for callback objects that {@link TextBlock#expandTags(String, String, TextFormatter) expand tags} and format
 * certain pieces of text.
 * <p>
 * For the purposes of this program a <i>token</i> is a piece of text that's offset by special codes or symbols. For example:<br>
 * <p><pre>Please press [RETURN] or [ENTER] to continue.</pre></p>
 * <p>In this example, "[RETURN]" and "[ENTER]" are tokens. This program refers to tokens as tags (or tagged text).</p>
 */
public interface TextFormatter {
	/**
	 * Returns the input string or an edited copy formatted according to the specifications of the callback implementation.
	 * <p>The input parameter may be an empty string.</p>
	 * <p>The parameters <i>width</i> and <i>indent</i> provide information about the position where the formatted string will be inserted.</p>
	 * <p>For example, if the token "[RETURN]" is expanded to "press RETURN", the <i>width</i> value is the number of the current line (counting from 1) and the <i>indent</i> value is the number of characters already written in the current line.</p>
	 * @param	token	-	A string, never <code>null</code>.
	 * @param	width	-	The number of the current line in the text produced so far, counting from 1.
	 * @param	indent	-	The number of characters already written in the current line.
	 */
	public String format(String token, int width, int indent);
}
