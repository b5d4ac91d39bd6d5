package com.cyrodor.text;

/**
 * Multi-line text block that supports word-wrapping, alignment and expansion of tagged text.
 * <p>
 * Characters up to U+00FF count as one cell, all others as two, so it suits fonts in which full-width characters are twice as wide as ASCII characters.
 * </p>
 */
public final class TextBlock extends LineCursor {
	/** Creates an empty block that keeps blank lines.*/
	public TextBlock(){super();skipBlankLines=false;}
	// tag markers
	/** Sets the markers of tagged string blocks; invokes <code>TextLayout.setMarkers(String, String)</code>.*/
	public static final void setMarkers(String openDelim, String closeDelim){TextLayout.setMarkers(openDelim,closeDelim);}
	// layout methods
	/** Word-wraps the text to lines of at most maxChars width.<br>
	 * Invokes <code>this.scanLines()</code>.
	 * @param	maxChars	-	The maximum width of a line. Note: Characters above U+00FF are counted as 2 characters.
	 */
	public final void wordWrap(final int maxChars){
		// Wrapping returns a new buffer, so the line data must be rescanned.
		this.text=TextLayout.wrapLines(this.text,maxChars);
		this.scanLines();
	}
	/** Invokes <code>this.layoutLines(maxWidth, true, breakAtEnd, onlyVisChars)</code>.*/
	public final void center(final int maxWidth, final boolean breakAtEnd, final boolean onlyVisChars){this.layoutLines(maxWidth,true, breakAtEnd, onlyVisChars);}
	/**
	 * Aligns all lines in this.text.
	 * @param	maxWidth	-	The width the lines are aligned to.<br>
	 * Note: Characters above U+00FF are counted as 2 characters.
	 * @param	center		-	If <code>true</code> the text is centered in each line, otherwise it's right-aligned.
	 * @param	breakAtEnd		-	If <code>true</code> a punctuation mark at the end of a line isn't counted.
	 * @param	onlyVisChars	-	If <code>true</code> special string blocks are ignored (set by {@link #setMarkers(String, String)}).
	 */
	public final void layoutLines(int maxWidth, boolean center, boolean breakAtEnd, boolean onlyVisChars) {
		StringBuffer o=new StringBuffer("");
		String s;
		boolean first=true;
		// Blank lines are kept, so the loop visits each line; one "\n" goes between lines.
		this.moveToFirstLine();
		do{
			if(first)first=false; else o.appendCodePoint(TextLayout.NEWLINE);
			s=this.getLine();
			if(s.length()>0){
				// pad up to the right edge, or half of that when centering
				int l=(maxWidth-TextLayout.countWidth(s,breakAtEnd,onlyVisChars))/(center?2:1);
				for(int i=0;i<l;++i)o.appendCodePoint(TextLayout.SPACE);
				o.append(s);
			}
		}while(this.moveToNextLine());
		// The new buffer is rescanned, so lineCount and the cursor show the new layout.
		this.text=o;
		this.scanLines();
	}
	/** Inserts (<code>maxLines</code>&minus;number of lines)/2 newline codes at the beginning of the text buffer content.*/
	public final void centerVertically(final int maxLines){
		// With maxLines 10 and 3 lines, 3 newlines go on top; with more lines than maxLines, none.
		final int l=(maxLines-TextLayout.countLines(this.text))/2;
		for(int i=0;i<l;++i)this.text.insert(0,"\n");
		this.scanLines();
	}
	// alignRight method
	/** Invokes <code>this.layoutLines(maxWidth,false, breakAtEnd, onlyVisChars)</code>.*/
	public final void alignRight(final int maxWidth, final boolean breakAtEnd, final boolean onlyVisChars){
		this.layoutLines(maxWidth,false, breakAtEnd, onlyVisChars);
	}
	// markup methods
	/**
	 * Applies markup expansion to all tagged text blocks.
	 * @param	openMark	-	The opening sequence of a markup tag, e.g. "[".
	 * @param	closeMark	-	The closing sequence of a markup tag, e.g. "]".
	 * @param	tokenFormatter	-	An implementation of <code>TextFormatter</code> interface that is called for every token found in the text.
	 */
	public final void expandTags(final String openMark, final String closeMark, final TextFormatter tokenFormatter){
		// expandTags may return this same buffer when no tag is found; the rescan is harmless in
		// either case.
		this.text=TextLayout.expandTags(this.text,openMark,closeMark,tokenFormatter);
		this.scanLines();
	}
	// information access methods
	/**
	 * Returns the index of the current line.
	 * @return a nonnegative integer.
	 */
	public final int getLineIndex(){return this.lineIndex;}
	/** Returns the total number of lines held.*/
	public final int getTotalLines(){return this.lineCount;}
	/**
	 * Returns the display width of the whole text, line breaks not counted.
	 * @return - A nonnegative integer.
	 */
	public final int getWidth(){return TextLayout.countWidth(this.text,false,false);}
}
