package com.evvevia.android.Hoshinono;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's Activity, as Android has it, for a dialog shown with arguments: showDialog(id, args)
 * builds it with onCreateDialog(id, args) and prepares it with onPrepareDialog(id, dialog, args)
 * (Robolectric's own calls onCreateDialog(id)). Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// Robolectric's own cache of dialogs by id, shared with showDialog(int), so a second call
		// with the same id reuses the dialog and only prepares it again.
		Map dialogs = (Map) ReflectionHelpers.getField(this, "dialogForId");
		Dialog dialog = (Dialog) dialogs.get(Integer.valueOf(id));
		if (dialog == null) {
			// Called on the real Activity, so the app's override of the two-argument
			// onCreateDialog runs.
			dialog = (Dialog) ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			// Nothing is cached for a null dialog, so a later call with this id asks
			// onCreateDialog again.
			if (dialog == null) {
				return false;
			}
			dialogs.put(Integer.valueOf(id), dialog);
		}
		// Prepare runs on every show, not only after creation.
		ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		dialog.show();
		return true;
	}
}
