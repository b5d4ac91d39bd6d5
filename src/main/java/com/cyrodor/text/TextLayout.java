package com.cyrodor.text;

import java.util.HashMap;

/** String operations class with static methods.*/
public final class TextLayout {
	/** New line codepoint—identical to <code>"\n".codePointAt(0)</code>.*/
	public static final int NEWLINE=(int)'\n';
	/** Carriage-return codepoint—identical to <code>"\r".codePointAt(0)</code>.*/
	public static final int CARRIAGE_RETURN=(int)'\r';
	/** Space codepoint (<code>" ".codePointAt(0)</code> or 32).*/
	public static final int SPACE=(int)' ';
	/** Hyphen codepoint (<code>"-".codePointAt(0)</code> or 45).*/
	public static final int HYPHEN=(int)'-';
	// break suppression data sets
	/** Punctuation that isn't counted when it is the last character of a measured string.*/
	private static final HashMap breakPunctuation=new BreakPunctuation();
	// small kana letters
	private static final HashMap smallKana=new SmallKana();
	/** Closing punctuation codepoints are mapped to <code>Boolean.TRUE</code>. No line break is allowed before these marks.*/
	private static final HashMap closingPunctuation=new ClosingPunctuation();
	/** Opening punctuation codepoints are mapped to <code>Boolean.TRUE</code>. No line break is allowed after these marks.*/
	private static final HashMap openingPunctuation=new OpeningPunctuation();
	// global token markers
	private static String openMarker=null, closeMarker=null;
	// counting methods
	/**
	 * The returned value is equal to the number of \n codes in <code>input</code> plus 1, or 0 for <code>null</code>.
	 * @param	input	-	A string or <code>null</code>.
	 */
	public static final int countLines(String input){
		// "a\nb" gives 2 and "" gives 1.
		int lines=0;
		if(input!=null){
			lines=1;
			int l=input.length();
			for(int i=0;i<l;++i)if(input.codePointAt(i)==NEWLINE)++lines;
		}
		return lines;
	}
	/**
	 * Returns the display width of <code>input</code>: characters up to U+00FF count 1, all others 2; \n and \r codes aren't counted.
	 * @param	input			-	A string or <code>null</code>.
	 * @param	breakAtEnd		-	If <code>true</code> the last character is not counted if it is in <code>this.breakPunctuation</code>.
	 * @param	skipTagString	-	If <code>true</code> tagged strings are skipped (tagged strings are strings marked up by <code>this.openMarker</code> and <code>this.closeMarker</code>).
	 * @return	The display width, 0 for <code>null</code>.
	 */
	public static final int countWidth(String input, boolean breakAtEnd, boolean skipTagString){
		int width=0;
		if(input==null)return width;
		// With no markers set there is nothing to skip, and skipping would compare against null
		// markers.
		if(openMarker==null && closeMarker==null)skipTagString=false;
		int breakAt=input.length()-1;
		// openCp of -1 never equals a code point, so no tag is ever matched when skipping is off.
		// A tag is found by its first code point, then confirmed with indexOf.
		int cp, closeIndex, openCp=skipTagString ? openMarker==null?-1:openMarker.codePointAt(0) : -1, closeLength=skipTagString ? closeMarker==null?0:closeMarker.length() : 0;
		int l=input.length();
		for(int i=0;i<l;++i){
			cp=input.codePointAt(i);
			if(skipTagString && cp==openCp && input.indexOf(openMarker,i)==i){
				closeIndex=input.indexOf(closeMarker,i+1);
				// An open marker with no close marker ends the count; the rest of the string isn't
				// counted.
				if(closeIndex==-1)break;
				// Jumps to the last character of the close marker, so the loop's ++i lands just
				// after the tag. For "a[x]b" with "[" and "]" the width is 2.
				i=closeIndex+closeLength-1;
				continue;
			}
			// Only the final index is checked, so "a." with breakAtEnd counts 1 while ".a" counts
			// 2.
			if(
				breakAtEnd && i==breakAt && breakPunctuation.containsKey(cp)
			)break;
			if(cp==NEWLINE || cp==CARRIAGE_RETURN)continue;
			// Characters up to U+00FF take one cell and all others take two, so "あa" measures 3.
			width+=cp<=0xff?1:2;
		}
		return width;
	}
	/**
	 * The returned value is equal to the number of \n codes in <code>input</code> plus 1, or 0 for <code>null</code>.
	 * @param	input	-	A buffer or <code>null</code>.
	 */
	public static final int countLines(StringBuffer input){
		// Same line count as the String version, applied to a buffer.
		int lines=0;
		if(input!=null){
			lines=1;
			int l=input.length();
			for(int i=0;i<l;++i)if(input.codePointAt(i)==NEWLINE)++lines;
		}
		return lines;
	}
	/**
	 * Returns the display width of <code>input</code>: characters up to U+00FF count 1, all others 2; \n and \r codes aren't counted.
	 * @param	input			-	A buffer or <code>null</code>.
	 * @param	breakAtEnd		-	If <code>true</code> the last character is not counted if it is in <code>this.breakPunctuation</code>.
	 * @param	skipTagString	-	If <code>true</code> tagged strings are skipped (tagged strings are strings marked up by <code>this.openMarker</code> and <code>this.closeMarker</code>).
	 * @return	The display width, 0 for <code>null</code>.
	 */
	public static final int countWidth(StringBuffer input, boolean breakAtEnd, boolean skipTagString){
		// Same rules as the String version; it is kept in step with that method.
		int width=0;
		if(input==null)return width;
		if(openMarker==null && closeMarker==null)skipTagString=false;
		int breakAt=input.length()-1;
		int cp, closeIndex, openCp=skipTagString ? openMarker==null?-1:openMarker.codePointAt(0) : -1, closeLength=skipTagString ? closeMarker==null?0:closeMarker.length() : 0;
		int l=input.length();
		for(int i=0;i<l;++i){
			cp=input.codePointAt(i);
			if(skipTagString && cp==openCp && input.indexOf(openMarker,i)==i){
				closeIndex=input.indexOf(closeMarker,i+1);
				if(closeIndex==-1)break;
				i=closeIndex+closeLength-1;
				continue;
			}
			if(breakAtEnd && i==breakAt && breakPunctuation.containsKey(cp))break;
			if(cp==NEWLINE || cp==CARRIAGE_RETURN)continue;
			width+=cp<=0xff?1:2;
		}
		return width;
	}
	// layouting methods
	/**
	 * Truncates input string to specified print width, dropping control codes and repeated spaces.<br>
	 * Appends the value of postfix if a character other than the last one doesn't fit any more.
	 * @param	input	-	A string.
	 * @param	maxWidth	-	The maximum width of input on output.
	 * @param	postfix	-	String to be appended on truncation; <code>null</code> for no postfix.
	 * @return	A truncated copy of <code>input</code>.
	 */
	public static final String truncate(String input, int maxWidth, String postfix) {
		StringBuffer output=new StringBuffer("");
		int cp,lp,i,l,w;
		l=input.length();
		i=0;
		w=0;
		lp=0;
		for(; i<l; ++i) {
			// Control codes below the space character are dropped and take no width.
			if((cp=input.codePointAt(i))<SPACE)continue;
			// The width of the next character is checked before adding it, so a two-cell character
			// that would overrun by one cell is dropped whole.
			if(w+(cp<=0xff?1:2)>maxWidth){
				// The postfix is added only if more input follows, and its own width isn't counted
				// against maxWidth.
				if(i+1<l && postfix!=null)output.append(postfix);
				break;
			}
			// A run of spaces keeps only its first space.
			if(cp==SPACE && lp==SPACE)continue;
			output.appendCodePoint(cp);
			w+=cp<=0xff?1:2;
			lp=cp;
		}
		return output.toString();
	}
	/**
	 * Returns a copy of <code>input</code> with each token that's marked up by <code>openTag</code> and <code>closeTag</code> replaced by the string that <code>formatter</code> returns for it.
	 * <p>Note: If <code>input</code> is <code>null</code> or contains no <code>openTag</code>, <code>input</code> itself is returned.</p>
	 * @param input - A string.
	 * @param openTag - The string that opens a token.
	 * @param closeTag - The string that closes a token.
	 * @param formatter - An object that implements the <code>TextFormatter</code> interface.
	 * @return Inflated or unmodified copy of <code>input</code>.
	 */
	public static final String expandTags(String input, String openTag, String closeTag, TextFormatter formatter) {
		// Returns the same reference, not a copy, when there is no open tag.
		return input==null || input.indexOf(openTag)==-1 ? input : expandTags(new StringBuffer(input),openTag,closeTag,formatter).toString();
	}
	/**
	 * Returns a buffer containing the newline-separated substrings of width maxWidth from input.<br>
	 * This method uses the data from <code>this.openingPunctuation</code>, <code>this.closingPunctuation</code> and <code>this.smallKana</code> to avoid Japanese line-breaking rule violations in word-wrapped text.
	 * @param	input	-	A buffer containing the input text. CR codes are dropped.
	 * @param maxWidth - The maximum width of each output line.
	 * @return A word-wrapped copy of <code>input</code>.
	 */
	public static StringBuffer wrapLines(StringBuffer input, int maxWidth) {
		StringBuffer output=new StringBuffer("");
		int l,i,j,w,wr,cp, nextCp, aheadCp;
		boolean hasNext, breakLine, hang, skipNewline=false, skipNext=false;
		String heldTag=null;
		// Tags are only held back when both markers are set.
		int openCp=openMarker==null ? -1 : openMarker.codePointAt(0), closeLength=closeMarker==null ? 0 : closeMarker.length();
		boolean holdTags=openMarker!=null && closeMarker!=null;
		w=0;
		l=input.length();
		int last=l-1;
		for(i=0; i<l; ++i) {
			hasNext=i<last;
			cp=input.codePointAt(i);
			// a tagged string following the current character is held back and written right after it
			nextCp=hasNext ? input.codePointAt(i+1) : -1;
			if(
				holdTags && hasNext && nextCp==openCp &&
				input.indexOf(openMarker,i+1)==i+1
			){
				// A tag that is still held back is written before a new one is taken, so the order
				// of tags is kept.
				if(heldTag!=null){
					output.append(heldTag);
					heldTag=null;
				}
				j=input.indexOf(closeMarker,i+1+openMarker.length()); // find the close marker
				if(j!=-1){
					heldTag=input.substring(i+1,j+closeLength); // get complete tagged string
					// Skips the tag, so it takes no width and is written whole after cp and never
					// split by a break.
					i=j+closeLength-1;
					// hasNext and nextCp now refer to the character after the tag.
					hasNext=i<last;
					nextCp=hasNext ? input.codePointAt(i+1) : -1;
				}
			}
			if(cp==CARRIAGE_RETURN)continue;
			// the closing mark was already written before the line break
			if(skipNext){skipNext=false;skipNewline=true;continue;}
			// A newline right after such a mark would make a blank line, so it is dropped.
			if(skipNewline){skipNewline=false;if(cp==NEWLINE)continue;}
			breakLine=false;
			if(cp==NEWLINE){
				w=0;
				wr=0;
			}
			else{
				w=w+(cp<=0xff?1:2);
				wr=w;
				// wr is the width if the next character were also placed on this line.
				if(nextCp!=-1)wr+=nextCp<=0xff?1:2;
			}
			if(cp==NEWLINE)breakLine=true;
			else if(wr>maxWidth){
				// move opening marks to the next line and don't start a line with a small syllable
				if(openingPunctuation.containsKey(cp)){
					output.appendCodePoint(NEWLINE).appendCodePoint(cp);
					if(heldTag!=null){
						output.append(heldTag);
						heldTag=null;
					}
					w=cp<=0xff?1:2;
					continue;
				}
				else if(nextCp==-1);
				else if(
					smallKana.containsKey(nextCp) && !smallKana.containsKey(cp) && !closingPunctuation.containsKey(cp)
				){
					output.appendCodePoint(NEWLINE).appendCodePoint(cp);
					if(heldTag!=null){
						output.append(heldTag);
						heldTag=null;
					}
					w=cp<=0xff?1:2;
					continue;
				}
				output.appendCodePoint(cp);
				if(heldTag!=null){
					output.append(heldTag);
					heldTag=null;
				}
				if(hasNext){
					hang=true;
					// Two spaces ahead mean the break falls between them, so no closing mark is
					// pulled back.
					if(i<l-2){
						j=input.codePointAt(i+2);
						if(nextCp==SPACE && j==SPACE)hang=false;
						// the following newline breaks the line itself
						else if(nextCp==NEWLINE)continue;
					}
					// keep a closing mark on the line it belongs to
					if(hang && closingPunctuation.containsKey(nextCp)){
						output.appendCodePoint(nextCp);
						skipNext=true;
					}
				}
				breakLine=true;
			}
			else{
				output.appendCodePoint(cp);
				if(heldTag!=null){
					output.append(heldTag);
					heldTag=null;
				}
				// After a space or hyphen, looks ahead over the next single-cell word: if it would
				// pass maxWidth, the line is broken here. A hyphen in that word allows a later
				// break, and a wide character, space or newline ends the look-ahead.
				if(cp==SPACE || cp==HYPHEN){
					wr=w;
					for(j=i+1;j<l;++j){
						aheadCp=input.codePointAt(j);
						if(aheadCp>0xff || aheadCp==NEWLINE || aheadCp==SPACE)break;
						if(aheadCp==HYPHEN){breakLine=false;break;}
						++wr;
						if(wr>maxWidth){breakLine=true;break;}
					}
				}
			}
			// No break is added after the last character, so the output never ends with an added
			// newline.
			if(hasNext && breakLine){
				if(heldTag!=null){
					output.append(heldTag);
					heldTag=null;
				}
				output.appendCodePoint(NEWLINE);
				w=0;
			}
		}
		return output;
	}
	// API methods
	/**
	 * Returns a new buffer with every token between <code>open</code> and <code>close</code> replaced by the output of <code>formatter</code>.
	 * <p>If <code>input</code> is <code>null</code> or contains no <code>open</code>, <code>input</code> itself is returned.</p>
	 */
	public static final StringBuffer expandTags(StringBuffer input, String open, String close, TextFormatter formatter){
		if(input==null)return input;
		// Returns the input buffer itself, not a copy, so callers may get the same object back.
		if(input.indexOf(open)==-1)return input;
		final StringBuffer o=new StringBuffer("");
    	final int openLength=open.length(),l=input.length();
		int i=0,j,k,lp;
		String token;
		do{
			j=input.indexOf(open,i);
			if(j==-1){
				o.append(input.substring(i));
				break;
			}
			if(j>i)o.append(input.substring(i,j));
			// The search starts at j+1, so a close marker equal to the open marker isn't matched
			// at j itself.
			i=input.indexOf(close,j+1);
			if(i==-1){
				// An unclosed tag is copied through as it is, markers included.
				o.append(input.substring(j));
				break;
			}
			token=input.substring(j+openLength,i);
			if(token!=null && formatter!=null){
				// The formatter gets the current line number counted from 1, and the column: with
				// no "\n" yet, lp is -1, so the column is o.length().
				k=countLines(o);
				lp=o.lastIndexOf("\n");
				o.append(formatter.format(token,k,o.length()-lp-1));
			}
		}while((i+=close.length())<l);
		return o;
	}
	/**
	 * <p>Allows to set string markers for token identification.</p>
	 * <p>These tokens (so-called tagged string blocks) are skipped when measuring with <code>countWidth(..., true)</code> and kept whole by <code>wrapLines(StringBuffer,int)</code>.</p>
	 * <p>Note: Markers can be reset by <code>setMarkers(null,null)</code>.</p>
	 * @param	open	-	A string literal or <code>null</code>.
	 * @param	close	-	A string literal or <code>null</code>.
	 */
	public static final void setMarkers(final String open, final String close){openMarker=open; closeMarker=close;}
}
