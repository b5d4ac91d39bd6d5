/*
 * Parses one comparison of the form "left operator right" and tests it against integer and string
 * values from the global and local tables. The constructor parses once and caches numeric
 * operands. evaluate resolves names on each call, global table first, then local. Six operators
 * compare integers; =~ and !~ test whether the left value appears as a slash-delimited segment of
 * the right text.
 */
package com.cyrodor.android.novel.database.condition;

import com.cyrodor.text.LineCursor;
import com.cyrodor.android.novel.database.model.GlobalTable;
import com.cyrodor.android.novel.database.model.LocalTable;

final class Condition {

		final ConditionList owner; // Belong of ConditionList

		private String leftName;
        /**
         * Literal value of the left operand, or -1 when its text is not an integer, which tells
         * evaluate to look leftName up by name.
         */
        private int leftNumber;
        private String rightText;
        /**
         * Same rule as leftNumber, for rightText.
         */
        private int rightNumber;
        /**
         * One of the constants EQ to RNEL declared at the end of the class.
         */
        private int operator;


//===============================================================

		Condition(ConditionList list, String condition) {
            owner = list;
            leftNumber = 0;
            rightNumber = 0;

            // Parse arguments
            LineCursor fields = new LineCursor();
            // Three fields are read in turn from a cursor given a space separator: "score >= 10"
            // gives leftName "score", operatorText ">=" and rightText "10".
            fields.setTextWithSeparator(condition, " ");
            leftName = fields.getLine();
            fields.moveToNextLine();
            String operatorText = fields.getLine();
            fields.moveToNextLine();
            rightText = fields.getLine();

            // Convert to number if custom value name is number
            try {
            	// "10" parses to 10; "score" throws, and so becomes -1.
            	leftNumber = Integer.parseInt(leftName);
            } catch (NumberFormatException e) {
            	leftNumber = -1;
            }
            try {
            	rightNumber = Integer.parseInt(rightText);
            } catch (NumberFormatException e) {
            	rightNumber = -1;
            }

            // Define operator
            switch(1) {
            case 1: if (operatorText.equals("==") != false)   { operator = EQ; break; } // Equal
            case 2: if (operatorText.equals("!=") != false)   { operator = NE; break; } // Not Equal
            case 3: if (operatorText.equals(">") != false)    { operator = GT; break; } // Greater Than
            case 4: if (operatorText.equals("<") != false)    { operator = LT; break; } // Lesser Than
            case 5: if (operatorText.equals(">=") != false)   { operator = GE; break; } // Greater Equal
            case 6: if (operatorText.equals("<=") != false)   { operator = LE; break; } // Lesser Equal
            case 7: if (operatorText.equals("=~") != false)   { operator = REL; break; } // Right Exp Left
            case 8: if (operatorText.equals("!~") != false)   { operator = RNEL; break; } // Right Not Exp Left
            case 0:
            }
		}

		/**
		 * Resolves both operands, then dispatches on operator. It returns the result without
		 * storing it; ConditionList keeps the combined result.
		 */
		final boolean evaluate(GlobalTable global, LocalTable local) {
            int valLeft = leftNumber;
            // The global table wins over the local one. A name found in neither keeps -1 and is
            // compared as -1. Example: "score >= 10" with global score 12 gives 12 >= 10, which is
            // true.
            if (valLeft == -1) {
                if (global.hasInt(leftName) != false) {
                    valLeft = global.getInt(leftName);
                } else if (local.hasInt(leftName) != false) {
                		valLeft = local.getInt(leftName);
                }
            }

            int valRight = rightNumber;
            if (valRight == -1) {
                if (global.hasInt(rightText) != false) {
                    valRight = global.getInt(rightText);
                } else if (local.hasInt(rightText) != false) {
            				valRight = local.getInt(rightText);
                }
            }

            boolean matched = false;
            // Enters the case of the operator (operators count from 0, cases from 1), which sets
            // the result.
            switch(operator + 1) {
            // The case number is always operator + 1, so each case's own operator check passes,
            // and the inner breaks exit the switch.
            case 1: if (operator != EQ)           		// Equal
                        break;
                    else if (valLeft == valRight)
                        { matched = true; break; }
                    else
                        { matched = false; break; }
            case 2: if (operator != NE)           		// Not Equal
                        break;
                    else if (valLeft != valRight)
                        { matched = true; break; }
                    else
                        { matched = false; break; }
            case 3: if (operator != GT)           		// Greater Than
                        break;
                    else if (valLeft > valRight)
                        { matched = true; break; }
                    else
                        { matched = false; break; }
            case 4: if (operator != LT)           		// Lesser Than
                        break;
                    else if (valLeft < valRight)
                        { matched = true; break; }
                    else
                        { matched = false; break; }
            case 5: if (operator != GE)           		// Greater Equal
                        break;
                    else if (valLeft >= valRight)
                        { matched = true; break; }
                    else
                        { matched = false; break; }
            case 6: if (operator != LE)           		// Lesser Equal
                        break;
                    else if (valLeft <= valRight)
                        { matched = true; break; }
                    else
                        { matched = false; break; }
            // REL and RNEL share one block. The left value is looked up as a string, global table
            // then local, falling back to the literal leftName text. The right side always stays
            // the literal rightText.
            case 7:                     						// Right Exp Left
                case 8: {													// Right Not Exp Left
                    String the_string = leftName;
                    if (global.hasString(leftName) != false)
                        the_string = global.getString(leftName);
                    else if (local.hasString(leftName) != false)
                        the_string = local.getString(leftName);
                    // A null value gives no match, which RNEL then turns into a match.
                    if (the_string == null)
                    		matched = false;
                    else {
                    		// Lowercasing both and wrapping them in slashes gives a
                    		// case-insensitive whole-segment match. Value "Key" against right text
                    		// "a/key/b" searches for "/key/" in "/a/key/b/" and matches, while
                    		// "ke" searches for "/ke/" and does not.
                    		String search_string = "/" + the_string.toLowerCase() + "/";
                        String destination_string = "/" + rightText.toLowerCase() + "/";
                        if (destination_string.indexOf(search_string) != -1)
                            matched = true;
                        else
                            matched = false;

                        {
                    		// A search string made only of slashes never matches
                    		int search_string_length = search_string.length();
                    		// Stays true only while every code point checked so far is a slash.
                    		boolean search_is_only_slash = true;

                    		for (
                    				int search_char = 0 ;
                    				search_char < search_string_length ;
                    				)
                    		{
                    			// The scan stops at the first non-slash character, so only
                    			// slash-only values walk the whole string.
                    			if (search_string.codePointAt(search_char) != ConditionList.slashCodePoint) {
                    				search_is_only_slash = false;
                    				break;
                    			} else {
                    				search_char ++;
                    			}
                    		}

                    		// Forces a miss for slash-only values even when the right text holds
                    		// the same run of slashes.
                    		if (search_is_only_slash == true)
                    			matched = false;
                    	}
                    }

                    // RNEL inverts the outcome, including the null and slash-only cases, so those
                    // yield true for !~.
                    if (operator == REL)
                        break;
                    else
                        matched = ((matched == true) ? false : true);
                    break;
                }
            case 0:
            }

            return matched;
		}


//===============================================================

		static final int EQ = 0;
        /**
         * Each value plus one is its case label in evaluate, so renumbering these constants breaks
         * the dispatch there.
         */
        static final int NE = 1;
        static final int GT = 2;
        static final int LT = 3;
        static final int GE = 4;
        static final int LE = 5;
        static final int REL = 6;
        static final int RNEL = 7;
}
