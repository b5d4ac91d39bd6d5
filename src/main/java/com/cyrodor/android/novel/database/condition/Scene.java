/*
 * Holds the display state of one script row (text, background, a three-by-three character table,
 * sound, image) plus the per-row commands parsed from it. load reads columns through the engine
 * and resolves ids to strings through GameData. It then calls loadLayout to decode the packed slot
 * flags and parseCommands to rebuild the command state. A scene built with a previous scene uses
 * it as the baseline for the is*Changed checks; commit copies the display fields into it and
 * discard clears it. Only such a scene allocates selections, parsers and the selection counter,
 * and attach must set the store before load runs.
 */
package com.cyrodor.android.novel.database.condition;

import com.cyrodor.android.debug.DebugLog;
import com.cyrodor.android.novel.database.DataStore;
import com.cyrodor.android.novel.database.GameData;
import com.cyrodor.android.novel.database.model.LocalTable;
import com.cyrodor.android.novel.layout.PositionCalculator;
import com.cyrodor.text.LineCursor;
import com.cyrodor.text.TextBlock;
import com.cyrodor.text.TextFormatter;
import com.cyrodor.text.TextLayout;
import com.cyrodor.util.CursorIndex;

import java.util.Vector;

public final class Scene implements TextFormatter {
	/**
	 * Engine column numbers read by loadLayout: row i gives the three entries of character slot i,
	 * so slot 0 reads columns 9, 10 and 11.
	 */
	private static final int [][] CHARACTER_COLUMNS = { {9,10,11}, {12,13,14}, {15,16,17} };
	/**
	 * Last committed state, compared against by the is*Changed methods and overwritten by commit
	 * and discard.
	 */
	private Scene previous;
	public boolean noSkip;
	public boolean autoPlay;
	public String speakerName;
	public int conditionId;
	public int waitType;
	public int resultCode;
	public boolean silent;
	public boolean skipAllowed;
	public String sceneName;
	public boolean autoAdvance;
	public boolean interactive;
	public int timeMode;
	public int offsetX, offsetY;
	public int fadeColor;
	public String voiceId;
	public CursorIndex choiceCursor;
	public float textScale;
	public String inputText, inputDefault, inputType;
	public int inputMaxLength;
	public String scriptLabel;
	public SaveSlot[] branches;
	public CursorIndex branchCursor;
	public int transition;
	private int textFlags;
	private int choiceIndex;
	/**
	 * Parsers and selections are allocated only when a previous scene is given; clearFields runs
	 * last because resetState writes engine.paused, so engine must already be set.
	 */
	Scene(ScriptPlayer engine, Scene previous) {
		int i;
		this.engine = engine;
		this.previous = previous;
		if(previous!=null) {
			selections = new Selection[16];
			slotOrder = new int[3];
			lineParser = new LineCursor();
			tokenParser = new LineCursor();
			for(i=0;i<selections.length;i++) {
				selections[i] = new Selection(i);
			}
			selectionCounter = new CursorIndex(false);
		}
		clearFields();
	}
	/**
	 * Clears every field a command can set, so commands from the last row never carry over.
	 * parseCommands calls it before reading new commands.
	 */
	private final void resetState() {
		int i, j;
		// -1 means no transition; isTransitionValid accepts only 0 to 5.
		transition = -1;
		resultCode = 0;
		timeMode = 0;
		sceneName = null;
		extraFlags = 0;
		if(selections!=null) {
			for(i=0;i<16;i++) {
				selections[i].reset();
			}
			selectionCounter.setCount(0);
		}
		speakerName = null;
		noSkip = false;
		autoPlay = false;
		engine.paused = false;
		inputText = null;
		inputDefault = null;
		inputMaxLength = -1;
		silent = false;
		if(choices!=null) {
			// Each entry is reset before the list is dropped and choices goes back to null, which
			// hasChoices reads as no menu.
			for(i=0,j=choices.size();i<j;i++) {
				((ScriptEntry)choices.get(i)).reset();
			}
			choices.clear();
			choices = null;
			choiceIndex = 0;
			choiceCursor = null;
		}
		autoAdvance = false;
		// 0xffffffff is -1 as an int, so hasResult stays false until a fade command stores a
		// non-negative packed colour.
		fadeColor = 0xffffffff;
		offsetX = 0;
		offsetY = 0;
		imagePath = null;
		imageX = -1;
		imageY = -1;
		imageFlip = false;
		imageMode = 3;
		if(branches!=null) {
			i = 0;
			for(j=branches.length;i<j;i++) {
				branches[i].clear();
			}
			branches = null;
			branchCursor = null;
		}
		scriptLabel = null;
		interactive = false;
		skipAllowed = false;
	}
	/**
	 * Fills characterTable from string table 4, then splits column 19 into a position for each of
	 * the three slots.
	 */
	private final void loadLayout() {
		int i, j;
		for(i=0;i<3;i++) {
			for(j=0;j<3;j++) {
				characterTable[i][j]
					= GameData.getString(4,
								engine.readInt(CHARACTER_COLUMNS[i][j]));
			}
		}
		//two bits per slot give its position; anything above bit 6 marks the effect as background
		charaFlags = engine.readInt(19);
		// x-(x>>2<<2) keeps the low two bits, and subtraction binds before the shift below. For 36
		// (0b100100): slot 0 gets 0, slot 1 gets (36-32)>>2 = 1, slot 2 gets (36-0)>>4 = 2.
		slotOrder[0] = charaFlags-(charaFlags>>2<<2);
		slotOrder[1] = charaFlags-(charaFlags>>4<<4)>>2;
		slotOrder[2] = charaFlags-(charaFlags>>6<<6)>>4;
		// True for any value of 64 or more.
		effectIsBackground=(charaFlags>>6==0?false:true);
		for(i=0;i<3;i++) {
			// Position 0 is centre, 1 left, 2 right. A position of 3 is only logged, so that side
			// keeps the slot it had before.
			switch(slotOrder[i]) {
			case 0:
				centerSlot = i;
				break;
			case 1:
				leftSlot = i;
				break;
			case 2:
				rightSlot = i;
				break;
			default:
				DebugLog.logError("VIEW","ci-invalid: "+slotOrder[i]);
				break;
			}
		}
	}
	/**
	 * Column 22 holds commands separated by two tabs; each command's fields are separated by one
	 * tab, and its first field is the name.
	 */
	private final void parseCommands() {
		LineCursor parser;
		ScriptEntry entry;
		String str;
		String command;
		int i, j, k;
		boolean flip;
		resetState();
		str = engine.readText(22);
		if(str==null) {
			return;
		}
		lineParser.setTextWithSeparator(str,"\t\t");
		do {
			tokenParser.setTextWithSeparator(lineParser.getLine(),
											 "\t");
			command = tokenParser.getLine();
			try {
			// Skips the name so getLine now returns the first argument.
			tokenParser.moveToNextLine();
			//command ids are looked up by the command's name
O:			switch((Integer)CommandTypes.types.get(command)) {
			case 1:
				autoPlay = true;
				break O;
			case 2:
				k = Integer.parseInt(tokenParser.getLine());
				resultCode = k;
				break O;
			case 3:
				k = Integer.parseInt(tokenParser.getLine());
				timeMode = k;
				break O;
			case 4:
				offsetX = -10;
				offsetY = 6;
				break O;
			case 5:
				i = Integer.parseInt(tokenParser.getLine());
				tokenParser.moveToNextLine();
				j = Integer.parseInt(tokenParser.getLine());
				tokenParser.moveToNextLine();
				k = Integer.parseInt(tokenParser.getLine());
				// Packs three components as 0xRRGGBB; for example 255,128,0 gives 16744448.
				fadeColor = (i<<16)+(j<<8)+k;
				break O;
			case 6:
				transition = Integer.parseInt(tokenParser.getLine());
				break O;
			case 7:
				//stores a value, either in the saved database or in the local table
				if(engine.normalMode) {
					str = tokenParser.getLine();
					tokenParser.moveToNextLine();
					// Fields are the key name, the value, then the target flag.
					i = Integer.parseInt(tokenParser.getLine());
					tokenParser.moveToNextLine();
					j = Integer.parseInt(tokenParser.getLine());
					// A flag of 1 writes to the save database and flushes the store at once; any
					// other value writes only to the local table.
					if(j==1) {
						store.global.putInt(str,i);
						GameData.flush();
						store.flush();
					} else {
						local.putInt(str,i);
						GameData.flush();
					}
				}
				break O;
			case 8:
				sceneName = tokenParser.getLine();
				break O;
			case 9:
				if(engine.reviewing) {
					textFlags = 33;
					textColor = 16777113;
					if(text==null) {
						text = "";
					}
					str = tokenParser.getLine();
					tokenParser.moveToNextLine();
					// Steps past the target field to reach the condition id.
					tokenParser.moveToNextLine();
					if(GameData.isConditionMet(Integer.parseInt(
							tokenParser.getLine()))) {
						// In review mode the option becomes a bullet line of text, or a hidden
						// placeholder when its condition is unmet.
						text=text+"\u30fb"+str+"\n\n";
					} else {
						text=text+"- ? ? ?\n\n";
					}
					break O;
				}
				i = selectionCounter.getCount();
				// Options past the sixteenth are dropped, but the row still waits on a selection.
				if(i<16) {
					selections[i].parse(tokenParser);
					i++;
					selectionCounter.setCount(i);
				}
				waitType = -3;
				break O;
			case 10:
				if(engine.reviewing) {
					textFlags = 33;
					textColor = 16777113;
					text = "\uff1f"+tokenParser.getLine();
					break O;
				}
				inputText = tokenParser.getLine();
				// "-" stands for an empty field; for the type it means the default "INPUT".
				if(inputText.equals("-")) {
					inputText = "";
				}
				tokenParser.moveToNextLine();
				inputDefault = tokenParser.getLine();
				if(inputDefault.equals("-")) {
					inputDefault = "";
				}
				tokenParser.moveToNextLine();
				inputMaxLength = Integer.parseInt(tokenParser.getLine());
				tokenParser.moveToNextLine();
				inputType = tokenParser.getLine();
				if(inputType.equals("-")) {
					inputType = "INPUT";
				}
				waitType = -4;
				break O;
			case 11:
				//registers a menu choice
				if(!engine.reviewing) {
					interactive = true;
					if(choices==null) {
						choices = new Vector<ScriptEntry>();
						choiceCursor = new CursorIndex(false);
					}
					entry = new ScriptEntry();
					str = tokenParser.getLine();
					// With more than one field, the entry holds a title, a comma list of table-4
					// ids, a table-5 text id and an optional voice. The first id also gives the
					// thumbnail path. With a single field, status is set only when that field
					// names a known script.
					if(tokenParser.moveToNextLine()) {
						entry.title = str;
						parser = new LineCursor();
						parser.setTextWithSeparator(tokenParser.getLine(),",");
						do {
							i = Integer.parseInt(parser.getLine());
							str = GameData.getString(4,i);
							entry.items.add(i);
							if(entry.path==null) {
								entry.path = "res/@tmb/"+str;
							}
						} while(parser.moveToNextLine());
						tokenParser.moveToNextLine();
						entry.text = GameData.getString(
								5,
								Integer.parseInt(tokenParser.getLine()));
						if(tokenParser.moveToNextLine()) {
							entry.voice = tokenParser.getLine();
						}
					} else if(GameData.hasScript(str)) {
						entry.status = GameData.getScriptIndex(str);
					}
					choices.add(entry);
				}
				// Set even in review mode, where no entry is added.
				waitType = -5;
				break O;
			case 12:
				scriptLabel = tokenParser.getLine();
				break O;
			case 13:
				autoAdvance = true;
				break O;
			case 14:
				if(engine.normalMode) {
					savedChoice = Integer.parseInt(tokenParser.getLine());
					// Saved under "_scch" so restoreVoice can recover it after a reload.
					local.putInt("_scch",savedChoice);
					updateVoice();
				}
				break O;
			case 15:
				extraFlags = Integer.parseInt(tokenParser.getLine());
				break O;
			case 17:
				textScale = Float.parseFloat(tokenParser.getLine());
				// Clamped to 0.5 to 3.0; a value of 5 becomes 3.0.
				if(textScale<0.5f) {
					textScale = 0.5f;
				} else if(textScale>3.0f) {
					textScale = 3.0f;
				}
				break O;
			case 18:
				i = Integer.parseInt(tokenParser.getLine());
				tokenParser.moveToNextLine();
				j = Integer.parseInt(tokenParser.getLine());
				offsetX = i;
				offsetY = j;
				break O;
			case 19:
				imagePath = "res/"+tokenParser.getLine();
				tokenParser.moveToNextLine();
				i = Integer.parseInt(tokenParser.getLine());
				tokenParser.moveToNextLine();
				j = Integer.parseInt(tokenParser.getLine());
				tokenParser.moveToNextLine();
				// Fields are path, x, y, a flip flag (1 means flipped) and a mode.
				flip = (Integer.parseInt(tokenParser.getLine())==1)?
						         true:false;
				tokenParser.moveToNextLine();
				k = Integer.parseInt(tokenParser.getLine());
				imageX = i;
				imageY = j;
				imageFlip = flip;
				imageMode = k;
				break O;
			case 20:
				// The name is one field, so each remaining field is a "number,label,number"
				// triple. For example "X\t1,a,2\t3,b,4" has 3 fields and gives 2 slots.
				i = tokenParser.getLineCount()-1;
				k = 0;
				branches = new SaveSlot[i];
				branchCursor = new CursorIndex(false);
				parser = new LineCursor();
				do {
					parser.setTextWithSeparator(tokenParser.getLine(),",");
					i = Integer.parseInt(parser.getLine());
					parser.moveToNextLine();
					str = parser.getLine();
					parser.moveToNextLine();
					j = Integer.parseInt(parser.getLine());
					branches[k] = new SaveSlot(i,str,j);
					k++;
				} while(tokenParser.moveToNextLine());
				branchCursor.setCount(k);
				break O;
			case 21:
				if(engine.normalMode) {
					interactive = true;
					// Silent makes hasBlockingState true, which blocks auto play.
					silent = true;
				}
				break O;
			case 22:
				speakerName = tokenParser.getLine();
				break O;
			case 23:
				noSkip = true;
				break O;
			case 24:
				interactive = true;
				break O;
			case 25:
				if(engine.normalMode) {
					skipAllowed = true;
				}
				break O;
			default:
				break O;
			}
			} catch(Exception exception) {
				DebugLog.logExceptionDetail("SCRIPT","O:"+command,exception);
			}
		} while(lineParser.moveToNextLine());
	}
	/**
	 * A saved choice of 0 clears the voice; any other value looks up a quoted voice id and
	 * marks that chapter read.
	 */
	private final void updateVoice() {
		if(savedChoice==0) {
			voiceId = null;
		} else {
			voiceId = "\""+GameData.getString(
					8,savedChoice)+"\"";
			store.chapters.markRead(savedChoice);
		}
	}
	/**
	 * Maps 1 to 3, 2 to 4 and any other id to 2.
	 */
	public static int slotToType(int id) {
		switch(id) {
			case 1:
				return 3;
			case 2:
				return 4;
			default:
				return 2;
		}
	}
	/**
	 * ScriptEntry items added by choice commands; null when the row has none.
	 */
	public Vector choices;
	int sceneId;
	public int textColor;
	public String textName;
	public String textSub;
	public String text;
	public int bgIndex;
	public String bgPath;
	public String[][] characterTable = new String[3][3];
	public String effectPath;
	public boolean effectIsBackground;
	public String bgmPath;
	public String sePath;
	public boolean seLoop;
	public String imagePath;
	public int imageX;
	public int imageY;
	public boolean imageFlip;
	public int imageMode;
	private int charaFlags;
	private ScriptPlayer engine;
	private DataStore store;
	private LocalTable local;
	private int[] slotOrder;
	private LineCursor lineParser;
	private LineCursor tokenParser;
	/**
	 * Slot defaults used until loadLayout assigns them.
	 */
	private int centerSlot = 2;
	private int leftSlot = 1;
	private int rightSlot = 0;
	private int savedChoice = 0;
	private Selection[] selections;
	public CursorIndex selectionCounter;
	public int extraFlags=0;
	/**
	 * Null-aware inequality: two nulls are equal, and a null and a non-null differ.
	 */
	private final boolean differs(String a, String b) {
		if(a==null&&b==null) {
			return false;
		}
		if(a==null&&b!=null) {
			return true;
		}
		if(a!=null&&b==null) {
			return true;
		}
		return !a.equals(b);
	}
	/**
	 * choices is created only when an entry is added, so when it is non-null it has at least one
	 * element.
	 */
	public final int lastChoiceMarker() {
		return ((ScriptEntry)choices.get(choices.size()-1)).status;
	}
	public final ScriptEntry currentChoice() {
		return (ScriptEntry)choices.get(choiceIndex);
	}
	public final boolean hasCondition() {
		// Condition id 0 means the row has no condition.
		return ((conditionId==0)||GameData.isConditionMet(conditionId));
	}
	final boolean isPlainText() {
		return ((text==null)&&!hasSelections());
	}
	public final boolean isTextOnly() {
		return ((text!=null)&&!hasBlockingState());
	}
	public final boolean isAutoPlayable() {
		// Also requires bit 0 of the text flags to be clear.
		return ((!engine.reviewing)&&!hasBlockingState()&&!hasTextFlag());
	}
	/**
	 * Expands "@{...}" tags through format, then "&{...}" tags with no formatter. When selections
	 * exist, returns their labels joined by spaces instead of the text. The name is prefixed only
	 * when the body is not null.
	 */
	public final String getDisplayText() {
		String name;
		String body;
		int i;
		int j;
		StringBuffer buffer;
		name = TextLayout.expandTags(textName,"@{","}",this);
		body = TextLayout.expandTags(TextLayout.expandTags(
										text,"@{","}",this),"&{","}",null);
		if(hasSelections()) {
			buffer = new StringBuffer("");
			j = selectionCounter.getCount();
			for(i=0;i<j;i++) {
				if(i!=0) {
					buffer.append(" ");
				}
				if(selections[i].visible) {
					buffer.append("\u30fb").append(selections[i].label);
				} else {
					buffer.append("-? ? ?");
				}
			}
			return buffer.toString();
		}
		if(body==null) {
			body = "";
		} else if(name!=null) {
			body = name+body;
		}
		return body;
	}
	public final int getDelay() {
		return 500;
	}
	/**
	 * The text parameter shadows the field. Its lines feed the numbered listing, which is appended
	 * only when the field text is not null.
	 */
	public final String toDebugString(TextBlock text) {
		StringBuffer b, b2, b3;
		int i, j, x, y, z, w;
		TextBlock parser;
		boolean flag;
		String str;
		b = new StringBuffer("");
		for(x=0;x<3;x++) {
			flag = false;
			for(y=0;y<3;y++) {
				if(characterTable[x][y]==null) {
					if(flag) {
						b.append(",");
					}
					continue;
				}
				if(y==0) {
					b.append("\n ");
					if(x==leftSlot) {
						b.append("(L) ");
						flag = true;
					} else if(x==rightSlot) {
						b.append("(R) ");
						flag = true;
					} else {
						b.append("(C) ");
						flag = true;
					}
				} else {
					b.append(",");
				}
				b.append(characterTable[x][y]);
			}
		}
		// Splits textColor into three 8-bit parts; 0xFF8000 gives 255,128,0.
		i = textColor>>16;
		j = (textColor-(i<<16))>>8;
		z = textColor-(i<<16)-(j<<8);
		b2 = new StringBuffer("");
		y = selectionCounter.getCount();
		for(x=0;x<y;x++) {
			if(x==0) {
				b2.append("\nSelections:");
			}
			b2.append("\n [").append(""+x)
				.append("]\"").append(selections[x].label)
				.append("\"\n  -> ");
			// A non-null target is printed as a script name; otherwise the option is reported as
			// setting RESULT to its index.
			if(GameData.hasScript(selections[x].target)
					||selections[x].target!=null) {
				b2.append("\"").append(selections[x].target).append("\"");
			} else {
				b2.append("(").append("RESULT").append(" = ").append(x)
					.append(")");
			}
		}
		b3 = new StringBuffer("");
		if(!text.isEmpty()) {
			parser = new TextBlock();
			parser.setText(text.toString());
			parser.moveToFirstLine();
			// Each line prints as "#NN|WW|text|", where NN is the line number and WW the display
			// width, each padded to two characters.
			w = 1;
			do {
				str = parser.getLine();
				y = TextLayout.countWidth(str,false,false);
				b3.append("#");
				if(w<10) {
					b3.append(" ");
				}
				b3.append(w).append("|");
				if(y<10) {
					b3.append(" ");
				}
				b3.append(y);
				b3.append("|");
				b3.append(str);
				b3.append("|");
				b3.append("\n");
				w++;
			} while(parser.moveToNextLine());
		}
		return "Wait: "+waitType+(autoPlay?"+":"")
				+"\nCondition: "
				+GameData.isConditionMet(conditionId)
				+((conditionId==0)?"":" ("
					+GameData.getString(6,conditionId)
					+")")
				+"\n\nBG: "+bgPath+((effectIsBackground&&(effectPath!=null))?
					", "+effectPath:"")
				+"\nChara:"+b.toString()
				+"\nEffect: "
				+((effectPath==null||effectIsBackground)?"":""+effectPath)
				+"\nBGM: "+((bgmPath==null)?"":bgmPath)
				+"\nSE: "
				+((sePath==null)?"":sePath+(seLoop?" (loop)":""))
				+"\nTextMode: "+textFlags
				+"\nTextColor: "
					+i+","+j+","+z
				+"\nTextName: "+((textName==null)?
					"":"\""+(textName)+"\"")
				+"\n"+((this.text==null)? "":"\n"+b3.toString())
				+b2.toString();
	}
	@Override
	public String format(String command, int id, int flags) {
		return GameData.cache.containsKey(command)?
				(String)GameData.cache.get(command):"";
	}
	/**
	 * Resets the fields load sets, then the per-row command state.
	 */
	final void clearFields() {
		sceneId = 0;
		waitType = 0;
		textFlags = 0;
		textColor = 0;
		textName = null;
		textSub = null;
		text = null;
		textScale = 1.0f;
		bgPath = null;
		int i, j;
		for(i=0;i<3;i++) {
			for(j=0;j<3;j++) {
				characterTable[i][j] = null;
			}
		}
		effectPath = null;
		effectIsBackground = false;
		// 0x09 (0b1001) decodes as slot 0 left, slot 1 right, slot 2 centre.
		charaFlags = 0x09;
		bgmPath = null;
		sePath = null;
		seLoop = false;
		conditionId = 0;
		resetState();
	}
	/**
	 * Copies only the display fields the change checks compare, not command state. The table is
	 * copied element by element, so each scene keeps its own array.
	 */
	final void copyFrom(Scene other) {
		sceneId = other.sceneId;
		waitType = other.waitType;
		textFlags = other.textFlags;
		textColor = other.textColor;
		textName = other.textName;
		textSub = other.textSub;
		text = other.text;
		bgPath = other.bgPath;
		int i, j;
		for(i=0;i<3;i++) {
			for(j=0;j<3;j++) {
				this.characterTable[i][j] = other.characterTable[i][j];
			}
		}
		charaFlags = other.charaFlags;
		effectPath = other.effectPath;
		effectIsBackground = other.effectIsBackground;
		bgmPath = other.bgmPath;
		sePath = other.sePath;
		seLoop = other.seLoop;
		imagePath = other.imagePath;
		imageX = other.imageX;
		imageY = other.imageY;
		imageFlip = other.imageFlip;
		imageMode = other.imageMode;
	}
	/**
	 * Must run before load or restoreVoice, which use local.
	 */
	final void attach(DataStore store) {
		this.store = store;
		local = store.local;
		savedChoice = 0;
		voiceId = null;
	}
	final void restoreVoice() {
		savedChoice = local.getInt("_scch");
		updateVoice();
	}
	/**
	 * When the condition is unmet nothing else is read, and the fields keep their earlier values.
	 */
	final void load(int mode) {
		conditionId = engine.readInt(2);
		if(hasCondition()) {
			sceneId = mode;
			waitType = engine.readInt(1);
			textFlags = engine.readInt(7);
			textColor = GameData.getColor(
					engine.readInt(5));
			textName = GameData.getString(7,
									engine.readInt(6));
			textScale = 1.0f;
			textSub = engine.readText(3);
			text = engine.readText(4);
			bgIndex = engine.readInt(8);
			PositionCalculator.select(bgIndex);
			bgPath = GameData.getString(
					4,bgIndex);
			loadLayout();
			effectPath = GameData.getString(4,
					engine.readInt(18));
			bgmPath = GameData.getString(
					5,engine.readInt(20));
			// A negative id marks a looping sound: -12 loops table-5 entry 12.
			int i = engine.readInt(21);
			//a negative sound id means the sound loops
			seLoop = (i<0)?true:false;
			sePath = GameData.getString(5,Math.abs(i));
			parseCommands();
			// "_scpt" records whether this row waits on a selection.
			if(waitType==-3) {
				local.putInt("_scpt",1);
			} else {
				local.putInt("_scpt",0);
			}
		}
	}
	/**
	 * Type 1 is left, 2 is right, and anything else is centre.
	 */
	public final int getSlot(final int type) {
		switch(type) {
		case 1:
			return leftSlot;
		case 2:
			return rightSlot;
		default:
			return centerSlot;
		}
	}
	public final void commit() {
		previous.copyFrom(this);
	}
	/**
	 * Maps 1 to right, 2 to left and anything else to centre.
	 */
	public final int getOtherSlot(final int slot) {
		switch(slot) {
		case 1:
			return rightSlot;
		case 2:
			return leftSlot;
		case 3:
			return centerSlot;
		default:
			return centerSlot;
		}
	}
	public final void discard() {
		previous.clearFields();
	}
	public final int getTimeLimit() {
		return timeMode==1?1000:0;
	}
	/**
	 * Sizes the cursor to the item ids of the chosen entry and rewinds it.
	 */
	public final void selectChoice(int id) {
		choiceIndex = id;
		choiceCursor.setCount(((ScriptEntry)choices.get(id)).items.size());
		choiceCursor.reset();
	}
	public final Selection getSelection(final int i) {
		return selections[i];
	}
	public final boolean hasTextFlag() {
		return ((textFlags&1)!=0);
	}
	public final boolean hasVoiceFlag() {
		return ((textFlags&2)!=0);
	}
	/**
	 * Bit 3 gives 8 and wins over bit 4, which gives 16; otherwise the size is 4.
	 */
	public final int getTextSize() {
		return ((textFlags&8)!=0)?
				8:((textFlags&0x10)!=0)?
						16:4;
	}
	public final boolean isTransitionValid() {
		return ((transition>=0)&&(transition<=5));
	}
	/**
	 * Returns the largest getSlot(i), for i from 0 to 2, whose table row i has at least one entry,
	 * or 0 when none do.
	 */
	public final int getMaxSlotValue() {
		int v, s, i, j;
		v = 0;
		for(i=0;i<3;i++) {
			s = getSlot(i);
			if(s>v) {
s:				for(j=0;j<3;j++) {
					if(characterTable[i][j]!=null) {
						v = s;
						break s;
					}
				}
			}
		}
		return v;
	}
	public final boolean isBgmChanged() {
		return differs(bgmPath,previous.bgmPath);
	}
	public final boolean isSeChanged() {
		// A non-looping sound always counts as changed; a looping one counts only when its path
		// differs.
		return ((!seLoop)||differs(sePath,previous.sePath));
	}
	public final boolean isBgChanged() {
		return (differs(bgPath,previous.bgPath)
				||(effectIsBackground!=previous.effectIsBackground)
				||(effectIsBackground&&(effectPath!=previous.effectPath)));
	}
	public final boolean isTableChanged() {
		int i, j;
		boolean r;
		// Table entries below are compared by reference.
		r = (charaFlags!=previous.charaFlags);
		if(!r) {
			String a[][] = previous.characterTable;
r:			for(i=0;i<3;i++) {
				for(j=0;j<3;j++) {
					if(characterTable[i][j]!=a[i][j]) {
						r = true;
						break r;
					}
				}
			}
		}
		return r;
	}
	public final boolean isEffectChanged() {
		return (differs(effectPath,previous.effectPath)
				||(effectIsBackground!=previous.effectIsBackground));
	}
	public final boolean isImageChanged() {
		return (differs(imagePath,previous.imagePath)
				||imageX!=previous.imageX||imageY!=previous.imageY
				||(imageFlip!=previous.imageFlip)
				||imageMode!=previous.imageMode);
	}
	public final boolean hasOffset() {
		return offsetX!=0;
	}
	public final boolean hasImage() {
		return imagePath!=null;
	}
	public final boolean hasExtra() {
		return extraFlags!=0;
	}
	public final boolean hasBranches() {
		return branches!=null;
	}
	public final SaveSlot currentBranch() {
		return branches[branchCursor.getIndex()];
	}
	public final boolean hasResult() {
		// Only a fade command sets a non-negative value; see resetState.
		return fadeColor>=0;
	}
	public final boolean hasBlockingState() {
		return ((hasSelections()||hasInputText()||hasChoices())||silent);
	}
	public final boolean hasSelections() {
		return (selectionCounter.getCount()>0);
	}
	public final boolean hasInputText() {
		return (inputText!=null);
	}
	public final boolean hasChoices() {
		return (choices!=null);
	}
}
