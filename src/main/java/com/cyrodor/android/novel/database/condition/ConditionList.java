/*
 * Splits a condition string at "&" into Condition objects keyed 0 to count-1 and treats them as a
 * conjunction. evaluate is true only if every one holds, stops at the first false one, and stores
 * the result for isSatisfied.
 */
package com.cyrodor.android.novel.database.condition;

import com.cyrodor.text.LineCursor;
import com.cyrodor.android.novel.database.model.GlobalTable;
import com.cyrodor.android.novel.database.model.LocalTable;
import java.util.HashMap;

public final class ConditionList {

    HashMap      conditions = new HashMap();
    private int count;
    private boolean matched;


    public ConditionList(String condition) {
            LineCursor terms = new LineCursor();
            terms.setTextWithSeparator(condition, "&");
            count = 0;
            // The do-while always creates at least one Condition, even when the input holds no
            // "&".
            do {
                conditions.put(count, new Condition(this, terms.getLine()));
                count++;
            } while (terms.moveToNextLine());
    }

    public final boolean isSatisfied() {
    	// Stays false until evaluate has run at least once.
    	return matched;
    }

    public final boolean evaluate(GlobalTable global, LocalTable local) {
    	matched = true;
        for (int i = 0; i < count; i++) {
            if (((Condition) conditions.get(i)).evaluate(global, local) != true) {
                matched = false;
            	break;
            }
        }
        return matched;
    }

	static final int slashCodePoint = "/".codePointAt(0);
}
