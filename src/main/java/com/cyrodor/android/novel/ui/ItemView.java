/*
 * Configures one input element from fixed mode codes and fills it with images and a text label.
 * configure copies the caller's mode, repeat index and setting key into the element and its
 * target, then assigns per-mode numbers to inherited layout fields, and reset restores the fields
 * it touches to base values. setContent and setContentData store image paths or icon bytes and
 * call layout, which sizes the hit area from the images and fits the label. applySelection builds
 * a choice button through configure and then picks its label and images. Fields that a mode does
 * not assign keep their earlier values.
 */
package com.cyrodor.android.novel.ui;

import com.cyrodor.android.database.AssetDatabase;
import com.cyrodor.android.graphics.ImageCache;
import com.cyrodor.android.input.Element;
import com.cyrodor.android.novel.ConfigStore;
import com.cyrodor.android.novel.UiAssetPaths;
import com.cyrodor.android.novel.database.condition.Selection;
import com.cyrodor.android.novel.database.model.ConfigTable;
import com.cyrodor.text.TextLayout;

public class ItemView extends Element {

	// Sizes the hit area from the images and fits the vertical label into it
	private void layout(String text) {
		// The press area comes from the caption image, or from the icon bytes when there is no
		// caption; hitArea joins it with the name and title images. When text is null, the style
		// keeps its old size and origins.
		hitArea.clear();
		pressArea.clear();
		if (caption == null) {
			if (iconData != null) {
				pressArea.set(ImageCache.measureBytes(iconData));
				hitArea.union(pressArea);
			}
		} else {
			pressArea.set(ImageCache.measureImage(caption));
			hitArea.union(pressArea);
		}
		if (name != null) {
			hitArea.union(ImageCache.measureImage(name));
		}
		if (title != null) {
			hitArea.union(ImageCache.measureImage(title));
		}
		posX = hitArea.width();
		posY = hitArea.height();
		style.text = text;
		if (text != null) {
			int lines = TextLayout.countLines(style.text);
			// Fits the label's character count into the height with a gap of 3, capped at 20. For
			// example, a height 200 with 4 characters gives 46, which is capped to 20. An empty
			// label counts as one line.
			style.textSize = (posY - 6) / lines - 3;
			if (style.textSize > 20) {
				style.textSize = 20;
			}
			// Centers the label block: with height 200, 4 lines and size 20, the block takes 80
			// plus three gaps of 3, so originY is (200 - 89) / 2 = 55.
			style.originY = (posY - style.textSize * lines - (lines - 1) * 3) / 2;
			// Starts the label right of the press image, with a left gap equal to the top gap.
			style.originX = pressArea.width() + style.originY;
			style.spacing = 3;
		}
	}

	/**
	 * Index 20 is the base that configure modes 1, 2, 3, 37, 38, 80 and 93 change; setImages
	 * recomputes the size only for index 21.
	 */
	@Override
	public void reset() {
		super.reset();
		rotation = 0;
		width = 0;
		height = 0;
		offsetX = 0;
		index = 20;
	}

	// Picks the hint image for the given slot of the current state
	void updateHint(int value) {
		// State 4 looks up the array stored under target.label, which configure sets from
		// settingKey; any other state leaves hint as it was.
		switch (state) {
		case 2:
			hint = ButtonSet.gaugePaths[value];
			break;

		case 3:
			hint = ButtonSet.checkPaths[value];
			break;

		case 4:
			hint = ((String[]) ButtonSet.pathsByKey.get(target.label))[value];
			break;

		default:
			break;
		}
	}

	// Sets the layout flags and offsets for the given element mode
	public void configure(int viewMode, int code, int repeatIndex, String settingKey, boolean enabled) {
		// These fields and the target's state, index and label are set for every mode before the
		// switch.
		mode = viewMode;
		phase = repeatIndex;
		active = enabled;
		target.state = code;
		target.index = repeatIndex;
		target.label = settingKey;
		switch (viewMode) {
		case 1:
			index = 21;
			rotation = 4;
			width = 12;
			originX = 210;
			originTarget = 20;
			break;

		case 2:
		case 3:
			index = 21;
			rotation = 4;
			width = 12;
			height = 2;
			offsetX = 2;
			originX = 140;
			originTarget = 2;
			if (viewMode == 3) {
				// Only mode 3 reads the setting kind: kind 2 locks the element and any other kind
				// unlocks it, and the kind stays in state for updateHint.
				state = ConfigTable.getKind(settingKey);
				switch (state) {
				case 2:
					locked = true;
					break;

				default:
					locked = false;
					break;
				}
			}
			break;

		case 5:
			rotation = 24;
			width = 24;
			offsetY = 4;
			originX = 12;
			break;

		case 6:
			rotation = 6;
			width = 6;
			break;

		case 7:
			rotation = 24;
			width = 24;
			break;

		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			// Modes 10 to 17 share these bases. Variants OR extra bits into rotation, and into
			// width for 10, 11, 13, 16 and 17, while 12, 14 and 15 set width to a fixed value;
			// mode 14 ends with width 2050.
			height = 512;
			offsetX = 8196;
			rotation = 16;
			width = 8;
			switch (viewMode) {
			case 10:
			case 13:
			case 16:
			case 17:
				rotation |= 0x80;
				width |= 0x1000;
				break;

			case 11:
				rotation |= 0x40;
				width |= 0x800;
				break;

			case 12:
				rotation |= 0x20;
				width = 4098;
				break;

			case 14:
			case 15:
				width = 2050;
				break;

			default:
				break;
			}
			break;

		case 20:
			rotation = 24;
			hoverIndex = 0;
			break;

		case 21:
			rotation = 18;
			hoverIndex = 0;
			break;

		case 22:
		case 23:
			rotation = 16;
			hoverIndex = 0;
			originX = 320;
			break;

		case 24:
			width = 12;
			hoverIndex = 1;
			break;

		case 25:
			width = 24;
			hoverIndex = 1;
			break;

		case 26:
		case 27:
			width = 8;
			hoverIndex = 1;
			scalePct = 240;
			break;

		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
			// Mode 35 sets only scalePct in its variant, so its rotation and width are whatever
			// they were before.
			if (ConfigStore.advertEnabled) {
				height = 4240;
				offsetX = 2320;
			} else {
				height = 4226;
				offsetX = 2306;
			}
			switch (viewMode) {
			case 30:
			case 36:
				rotation = 512;
				width = 32;
				break;

			case 31:
				rotation = 2048;
				width = 64;
				scalePct = -20;
				break;

			case 32:
				rotation = 2080;
				width = 576;
				scalePct = -20;
				break;

			case 33:
				rotation = 544;
				width = 544;
				break;

			case 34:
				rotation = 32;
				width = 512;
				scalePct = 20;
				break;

			case 35:
				scalePct = 20;
				break;

			default:
				break;
			}
			break;

		case 37:
			index = 22;
			rotation = 4;
			width = 4;
			height = 2;
			offsetX = 2;
			originX = 6;
			originTarget = 4;
			flags = 6;
			dragX = 4;
			break;

		case 38:
			index = 23;
			height = 8;
			offsetX = 8;
			rotation = 2;
			width = 2;
			break;

		case 40:
			rotation = 24;
			width = 24;
			offsetX = 8;
			break;

		case 41:
			rotation = 18;
			width = 18;
			offsetX = 8;
			break;

		case 50:
		case 51:
		case 52:
		case 53:
			height = 514;
			offsetX = 2050;
			rotation = 4;
			width = 2;
			originX = 30;
			scalePct = 5;
			switch (viewMode) {
			case 50:
				rotation |= 0x20;
				scalePct += 75;
				break;

			case 52:
				rotation |= 0x40;
				width |= 0x200;
				break;

			case 53:
				rotation |= 0x80;
				width |= 0x200;
				scalePct += 75;
				break;

			default:
				break;
			}
			break;

		case 60:
		case 61:
		case 62:
		case 63:
			height = 40;
			offsetX = 40;
			rotation = 16;
			width = 16;
			switch (viewMode) {
			case 61:
				rotation |= 2;
				width |= 2;
				break;

			case 62:
				rotation |= 8;
				width |= 8;
				// Mode 62 adds its offsets only while ChoiceMenu is in slide mode; mode 63 always
				// adds them.
				if (ChoiceMenu.mode == 1) {
					offsetY = 10;
					scalePct = 10;
					originX = -10;
					originTarget = -10;
				}
				break;

			case 63:
				rotation |= 8;
				width |= 8;
				offsetY = 10;
				scalePct = 10;
				originX = 50;
				originTarget = 50;
				break;

			default:
				break;
			}
			break;

		case 80:
			index = 25;
			height = 2186;
			offsetX = 2186;
			// For mode 80 the repeat index picks rotation and width; an index outside 0 to 3 keeps
			// the earlier values.
			switch (repeatIndex) {
			case 0:
				rotation = 16;
				width = 8;
				break;

			case 1:
				rotation = 48;
				width = 40;
				break;

			case 2:
				rotation = 528;
				width = 520;
				break;

			case 3:
				rotation = 560;
				width = 552;
				break;

			default:
				break;
			}
			break;

		case 90:
		case 91:
		case 92:
			height = 258;
			offsetX = 4098;
			rotation = 4;
			width = 2;
			originX = 50;
			scalePct = 40;
			switch (viewMode) {
			case 91:
				rotation |= 0x20;
				width |= 0x200;
				break;

			case 92:
				rotation |= 0x40;
				width |= 0x800;
				break;

			default:
				break;
			}
			break;

		case 93:
			index = 21;
			rotation = 4;
			width = 12;
			height = 2;
			offsetX = 2;
			originX = 180;
			originTarget = 32;
			break;

		case 100:
			rotation = 18;
			width = 24;
			offsetY = 4;
			originX = 12;
			scalePct = 70;
			break;

		case 101:
			rotation = 12;
			width = 6;
			break;

		default:
			// The break inside this if leaves the switch and skips the zeroing below. Mode 77
			// gives slot 7, variant 2, second row: originX 72, scalePct 86, rotation 68 and width
			// 2050. Any other unlisted mode ends with rotation and width 0.
			if (viewMode >= 70 && viewMode <= 79) {
				// Modes 70-74 and 75-79 are two rows of five variants
				int slot = viewMode - 70;
				int variant = slot % 5;
				height = 1026;
				offsetX = 16386;
				if (slot < 5) {
					originX = 16;
					scalePct = 8;
				} else {
					originX = 72;
					scalePct = 86;
				}
				rotation = 4;
				width = 2;
				switch (variant) {
				case 1:
					rotation |= 0x20;
					width |= 0x200;
					break;

				case 2:
					rotation |= 0x40;
					width |= 0x800;
					break;

				case 3:
					rotation |= 0x80;
					width |= 0x1000;
					break;

				case 4:
					rotation |= 0x100;
					width |= 0x2000;
					break;

				default:
					break;
				}
				break;
			}
			rotation = 0;
			width = 0;
			break;
		}
		// Runs after the per-mode switch, so its 0x8000 bits are added on top of whatever each
		// mode assigned; modes 5 and 100 get the bit on height only, and the others listed get it
		// on both.
		switch (viewMode) {
		case 5:
		case 100:
			height |= 0x8000;
			break;

		case 6:
		case 7:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 40:
		case 41:
		case 60:
		case 61:
		case 62:
		case 63:
		case 101:
			height |= 0x8000;
			offsetX |= 0x8000;
			break;

		default:
			break;
		}
	}

	/**
	 * Kind 0 selections become mode 37 text buttons, other kinds mode 38 image buttons, and
	 * visible decides between active and disabled. posX keeps an earlier positive width, else 310,
	 * and posY adds 24 to the text height, so originY is always 12; hidden text shows as " ? ? ?"
	 * in grey, and active text is opaque white (-1).
	 */
	void applySelection(Selection selection) {
		configure(((selection.kind == 0) ? 37 : 38), 40, selection.index, null, true);
		active = selection.visible;
		style.reset();
		if (selection.kind == 0) {
			style.text = active ? selection.label : " ? ? ?";
			style.color = active ? -1 : 0xff999999;
			style.textSize = 20;
			posX = posX > 0 ? posX : 310;
			int lines = TextLayout.countLines(style.text);
			int textHeight = lines * (style.textSize + style.spacing);
			posY = textHeight + 24;
			style.originX = 12;
			style.originY = (posY - textHeight) / 2;
			// Default button images are chosen by label length
			String dir = "res/@sel/@default_" + lines + "/";
			String basePath = dir + "base.tcp";
			// Default images are used only when base.tcp exists for that line count; otherwise
			// name and title keep their earlier values.
			if (AssetDatabase.assetExists(basePath)) {
				if (active) {
					name = basePath;
					title = dir + "press.tcp";
				} else {
					name = dir + "disable.tcp";
				}
			}
		} else {
			// An inactive image button gets only the disable image, leaving caption and title as
			// before; the selection's cell coordinates go to dragY and count.
			if (active) {
				caption = selection.selectPath + UiAssetPaths.skinDirectory + selection.selectFile;
				name = selection.selectPath + "base.tcp";
				title = selection.selectPath + "press.tcp";
			} else {
				name = selection.selectPath + "disable.tcp";
			}
			dragY = selection.cellX;
			count = selection.cellY;
		}

	}

	/**
	 * Stores the three paths; only index 21 elements, such as modes 1, 2, 3 and 93, get hitArea,
	 * posX and posY recomputed from them, and the others keep their size.
	 */
	void setImages(String textPath, String normalPath, String pressedPath) {
		caption = textPath;
		name = normalPath;
		title = pressedPath;
		if (index == 21) {
			hitArea.clear();
			if (textPath != null) {
				hitArea.union(ImageCache.measureImage(textPath));
			}
			if (normalPath != null) {
				hitArea.union(ImageCache.measureImage(normalPath));
			}
			if (pressedPath != null) {
				hitArea.union(ImageCache.measureImage(pressedPath));
			}
			posX = hitArea.width();
			posY = hitArea.height();
		}
	}

	public void setContent(String text, String iconPath, String normalPath, String pressedPath) {
		caption = iconPath;
		name = normalPath;
		title = pressedPath;
		layout(text);
	}

	/**
	 * Clears caption so that layout measures the icon bytes instead of an image path.
	 */
	public void setContentData(String text, byte[] iconBytes, String normalPath, String pressedPath) {
		iconData = iconBytes;
		caption = null;
		name = normalPath;
		title = pressedPath;
		layout(text);
	}

}
