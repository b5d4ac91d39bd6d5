package com.cyrodor.text;

/** Line-by-line reader for multi-line strings.*/
public class LineCursor {
	/**
	 * The text this cursor operates upon.
	 * <p>After changing the buffer directly, <code>this.scanLines()</code> has to be invoked to update the line data.</p>
	 */
	protected StringBuffer text=new StringBuffer("");

	/** If <code>true</code> empty lines are skipped. Default: <code>true</code>.*/
	protected boolean skipBlankLines;

	/** Stores the index of the current line (first line is at index 0).*/
	protected int lineIndex;
	/** Stores the number of lines in <code>this.text</code>.*/
	protected int lineCount;

	/**
	 * The default is "\n"; setTextWithSeparator may set this to null, and start() then puts the
	 * default back.
	 */
	private String separator="\n";
	private int stringLength;
	/**
	 * Kept equal to separator.length() so the moves can step past a separator of any length, for
	 * example 2 for "\r\n".
	 */
	private int separatorLength=1;
	/**
	 * The current line is text[lineStart, lineEnd), without its separator.
	 */
	private int lineStart, lineEnd;

	/** Initializes all attributes.*/
	public LineCursor(){this.skipBlankLines=true;}
	/** Initializes the cursor after new text has been set and invokes <code>this.scanLines()</code>.*/
	private void start(){
		this.lineIndex=0;
		this.lineCount=0;
		this.lineStart=0;
		this.lineEnd=0;
		// Empty text gives zero lines; there is nothing to scan.
		if(this.stringLength>0){
			if(this.separator==null)this.separator="\n";
			this.separatorLength=this.separator.length();
			this.scanLines();
		}
	}
	/** Returns the total number of lines stored in <code>this.text</code> after <code>this.setTextWithSeparator(String, String)</code> has been invoked.*/
	public int getLineCount(){return this.lineCount;}
	/**
	 * Marks a string as text to be parsed.<br>
	 * Invokes <code>setTextWithSeparator(String, null)</code>, so lines are separated by "\n".
	 * @param	input	-	A string or <tt>null</tt>.
	 */
	public void setText(String input){this.setTextWithSeparator(input,null);}
	/**
	 * Marks a string as text to be parsed. (This method is called by <code>this.setText(String)</code> with sep==null.)
	 * <p>
	 * Use <code>this.setTextWithSeparator(String,String)</code> to parse the input using other line separators.<br>
	 * If <code>sep</code> is <tt>null</tt>, "\n" is used. A <tt>null</tt> or empty input resets the cursor.
	 * </p>
	 * @param	input	-	A string or <tt>null</tt>.
	 * @param	sep		-	A string, <tt>null</tt> for default behaviour. For example "\n", "\r\n" or anything else
	 */
	public void setTextWithSeparator(String input,String sep){
		// The assignment in the condition caches the input length, which scanLines() reads again
		// from the buffer.
		if(input==null || (this.stringLength=input.length())==0){
			this.reset();
		}
		else{
			// Sizing the buffer to the input first means replace() overwrites all the old content,
			// so no tail of a longer earlier text remains.
			this.text.setLength(this.stringLength);
			this.text.replace(0,this.stringLength,input);
			this.separator=sep;
			this.start();
		}
	}
	/**
	 * Resets all set values. Normally you don't use this method.
	 * <p>After a reset <code>this.isEmpty()==true</code>.</p>
	 */
	public void reset(){
		this.lineIndex=0;
		this.lineCount=0;
		this.lineStart=0;
		this.lineEnd=0;
		this.text.setLength(0);
		this.stringLength=0;
		this.separator="\n";
		this.separatorLength=1;
	}
	/**
	 * Counts the lines of <code>this.text</code> and moves the cursor back to the first line.
	 */
	protected void scanLines(){
		// The count always comes from a walk over the lines, so a direct edit of text is picked up
		// here; skipBlankLines therefore changes the result.
		this.lineCount=0;
		// The length is reread because callers may have replaced or edited the buffer.
		this.stringLength=this.text.length();
		if(this.stringLength>0){
			this.moveToFirstLine();
			// do-while: a non-empty text has at least one line even if it holds no separator.
			do{
				++this.lineCount;
			}while(this.moveToNextLine().booleanValue());
			// Counting moves the cursor to the last line, so it is set back to the first one.
			this.moveToFirstLine();
		}
	}
	/**
	 * Returns <tt>true</tt> if there are no lines, returns <tt>false</tt> otherwise.
	 */
	public boolean isEmpty(){return this.lineCount==0;}
	/**
	 * Returns the current input line.
	 */
	public String getLine(){return this.text.substring(this.lineStart,this.lineEnd);}
	/**
	 * Moves the internal cursor to the first line. This method also assigns the lineStart and lineEnd attributes and is invoked by <code>this.scanLines()</code>.
	 * @return <code>true</code> if the move operation was successful, returns <code>false</code> otherwise.
	 */
	public Boolean moveToFirstLine() {
		this.lineIndex=0;
		// Fails on empty text; lineStart and lineEnd keep their old values in that case.
		if(this.stringLength==0 || this.separator==null)return Boolean.valueOf(false);
		this.lineStart=0;
		this.lineEnd=this.text.indexOf(this.separator);
		if(this.skipBlankLines)
			while(this.lineStart==this.lineEnd && this.lineEnd!=-1){
				this.lineStart=this.lineEnd+this.separatorLength;
				this.lineEnd=this.text.indexOf(this.separator,this.lineStart);
			}
		// With no separator the whole text is one line.
		if(this.lineEnd==-1)this.lineEnd=this.stringLength;
		return Boolean.valueOf(true);
	}
	/**
	 * Moves the internal cursor to the next line. This method also assigns the lineStart and lineEnd attributes.
	 * <p>If <code>this.skipBlankLines==true</code> empty lines are passed over.</p>
	 * @return <code>true</code> if the move operation was successful, returns <code>false</code> otherwise.
	 */
	public Boolean moveToNextLine() {
		if(this.stringLength==0 || this.separator==null)return Boolean.valueOf(false);
		// Skips the separator that ends the current line. For "ab\ncd", 2+1 gives 3.
		this.lineStart=this.lineEnd+this.separatorLength;
		// A separator at the very end doesn't start another line, so "ab\n" has one line.
		if(this.lineStart>=this.stringLength)return Boolean.valueOf(false);
		this.lineEnd=this.text.indexOf(this.separator,this.lineStart);
		if(this.skipBlankLines)
			while(this.lineStart==this.lineEnd && this.lineEnd!=-1){
				this.lineStart=this.lineEnd+this.separatorLength;
				this.lineEnd=this.text.indexOf(this.separator,this.lineStart);
			}
		if(this.lineEnd==-1)this.lineEnd=this.stringLength;
		// Reached when trailing blank lines run to the end of the text; no line is left.
		if(this.lineStart==this.stringLength)return Boolean.valueOf(false);
		++this.lineIndex;
		return Boolean.valueOf(true);
	}
	/**
	 * Returns the complete string this cursor operates upon.
	 */
	public String toString(){return this.text.toString();}
}
