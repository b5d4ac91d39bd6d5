-- scr.db of the sample game: one table per script, one row per page, read by column index:
--  0 _id  1 wait (-1 a tap; ms >=0 then on, unless cw)  2 cond (conditions id, 0 = always)  3 sub (added text)
--  4 text  5 color (colors id)  6 name (names id)  7 tflags (bits 1 and 2; 8 centre, 16 right)
--  8 bg (images id, also the layouts id)  9-17 c1..c9 characters (images ids; c1-c3, c4-c6, c7-c9 are
--  the three positions)  18 fx (overlay image id)  19 cflags (2 bits a position: 0 centre, 1 left,
--  2 right; +64 = fx behind)  20 bgm (sounds id)  21 se (sounds id, negative loops)  22 cmd (commands).
-- Texts 3, 4 and 22 are blobs. In cmd, commands are joined by \t\t and arguments by \t ('-' = empty).
-- Pages are written to the temporary table page first and copied out of it, one table a script, at the end.
PRAGMA user_version = 1;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE version (_id INTEGER PRIMARY KEY, _value TEXT);
INSERT INTO version VALUES (0, '1');

CREATE TEMP TABLE page (script TEXT, _id INTEGER, wait INTEGER DEFAULT -1, cond INTEGER DEFAULT 0,
  sub TEXT, text TEXT, color INTEGER DEFAULT 0, name INTEGER DEFAULT 0, tflags INTEGER DEFAULT 0,
  bg INTEGER DEFAULT 0, c1 INTEGER, c2 INTEGER, c3 INTEGER, c4 INTEGER, c5 INTEGER, c6 INTEGER,
  c7 INTEGER, c8 INTEGER, c9 INTEGER, fx INTEGER, cflags INTEGER DEFAULT 9, bgm INTEGER DEFAULT 0,
  se INTEGER DEFAULT 0, cmd TEXT);

-- prologue (chapter 1): a name input, a choice that sets flags, pages shown on conditions.
INSERT INTO page (script, _id, bg, bgm, text, cmd) VALUES ('prologue', 0, 1, 1,
  'A quiet morning. Sunlight falls across the little room.',
  'sp:chapter\t1\t\tmsp\t2\t\tbgc\t1\t\tbgmc\t1\t\tcw');
INSERT INTO page (script, _id, bg, bgm, name, c7, se, text, cmd) VALUES ('prologue', 1, 1, 1, 1, 4, 3,
  'Good morning! You must be the new guest.', 'vib\t\tcw');
INSERT INTO page (script, _id, bg, bgm, name, c7, text, cmd) VALUES ('prologue', 2, 1, 1, 1, 5,
  'What should I call you?', 'input\tYour name?\tSora\t8\tNAME');
INSERT INTO page (script, _id, bg, bgm, name, color, c7, text, cmd) VALUES ('prologue', 3, 1, 1, 3, 2, 5,
  'I am @{NAME}. Nice to meet you.', 'cw');
INSERT INTO page (script, _id, cond, bg, bgm, name, c7, text, cmd) VALUES ('prologue', 4, 4, 1, 1, 1, 5,
  '@{NAME}? What a lovely name.', 'sp:action\t1\t1\t\tcw');
INSERT INTO page (script, _id, bg, bgm, name, c7, text, cmd) VALUES ('prologue', 5, 1, 1, 1, 4,
  'Shall we look around?',
  'sp:sel_info\tWhere to?\t\tsel\tThe garden\t-\t0\t\tsel\tStay inside\t-\t0\t\tsel\tThe night sky\tnight\t6');
INSERT INTO page (script, _id, cond, bg, bgm, fx, c7, se, text, cmd) VALUES ('prologue', 6, 1, 2, 1, 7, 5, 4,
  'The garden still smells of rain.', 'flag\tTRUST\t2\t0\t\tflash\t255\t255\t255\t\tcw');
INSERT INTO page (script, _id, cond, bg, bgm, c7, text, cmd) VALUES ('prologue', 7, 2, 1, 1, 4,
  'You stay inside and drink tea with Aoi.', 'flag\tTRUST\t1\t0\t\tsp:font\t1.5\t\tcw');
INSERT INTO page (script, _id, bg, bgm, name, c1, c4, text, cmd) VALUES ('prologue', 8, 1, 1, 2, 4, 6,
  'Aoi, who is this?', 'tilt\t\tcw');
INSERT INTO page (script, _id, wait, bg, bgm, tflags, sub, text, cmd) VALUES ('prologue', 9, 1500, 3, 1, 10,
  ' (The sky grows dark.)', 'Later that evening... (The sky grows dark.)', 'sp:tips\t1\t\tsp:anime\tanime/sparkle\t120\t-1\t0\t0\t\tcw');
INSERT INTO page (script, _id, bg, bgm, text, cmd) VALUES ('prologue', 10, 3, 1,
  'To be continued tonight.', 'sp:stop_skip\t\tgo\tnight\t\tcw');

-- night (chapter 2): conditions on the flags, image choices, a link, the chapter list, credits.
INSERT INTO page (script, _id, bg, bgm, text, cmd) VALUES ('night', 0, 3, 2,
  'Night falls over the town.', 'sp:chapter\t2\t\tflag\tSEEN_NIGHT\t1\t1\t\tcw');
INSERT INTO page (script, _id, cond, bg, bgm, name, c7, text, cmd) VALUES ('night', 1, 3, 3, 2, 1, 5,
  'Thank you for the walk in the garden, @{NAME}.', 'cw');
INSERT INTO page (script, _id, cond, bg, bgm, name, c7, text, cmd) VALUES ('night', 2, 7, 3, 2, 1, 4,
  'Tomorrow, let us see the garden together.', 'cw');
INSERT INTO page (script, _id, cond, bg, bgm, color, tflags, text, cmd) VALUES ('night', 3, 5, 3, 2, 1, 16,
  'It is a calm, quiet night.', 'cw');
INSERT INTO page (script, _id, bg, bgm, text, cmd) VALUES ('night', 4, 3, 2, 'One last thing.',
  'sp:sel_info\tBefore sleep\t\tsp:sel_no_history\t\tsel\tLook at the stars\t-\t0\tdoor\tstars\t0\t20\t\tsel\tRead the bonus\tpaid\t0\tdoor\tbonus\t55\t20');
INSERT INTO page (script, _id, bg, bgm, text, cmd) VALUES ('night', 5, 3, 2,
  'The stars have a page of their own.', 'web\thttp://127.0.0.1/web/stars.html\t\tcw');
INSERT INTO page (script, _id, bg, bgm, text, cmd) VALUES ('night', 6, 3, 2, 'The story so far:', 'sp:chapter_list');
INSERT INTO page (script, _id, bg, bgm, se, text, cmd) VALUES ('night', 7, 3, 2, 4, 'The end.',
  'sp:clear_log\t\tflag\tCLEAR\t1\t1\t\tsp:tips_menu\t1\t\tcw');
INSERT INTO page (script, _id, wait, bg, bgm, cmd) VALUES ('night', 8, 0, 3, 2, 'sp:credit\t1,staff,3\t2,thanks,8\t0,end,3');

-- omake (the title's Extra, after a clear): the album (an entry locked until its script is read); its last
-- entry names the script to go on with, where the credits roll again (skippable once seen).
INSERT INTO page (script, _id, wait, bg, text, cmd) VALUES ('omake', 0, 0, 3, 'Album',
  'album\tStarry sky\t8,9\t2\tnight\t\talbum\tThe room\t1\t1\t\talbum\tSecret garden\t2\t1\tpaid\t\talbum\tafterword');
INSERT INTO page (script, _id, wait, bg, bgm, text, cmd) VALUES ('afterword', 0, 0, 3, 2, 'Thank you for visiting the album.', 'cw');
INSERT INTO page (script, _id, wait, bg, bgm, cmd) VALUES ('afterword', 1, 0, 3, 2, 'sp:credit\t1,staff,3\t2,thanks,8\t0,end,3');

-- paid: locked by the settings' ticket entry.
INSERT INTO page (script, _id, bg, bgm, name, c7, text, cmd) VALUES ('paid', 0, 2, 1, 1, 5,
  'Welcome to my secret garden.', 'sp:chapter\t3\t\tcw');

UPDATE page SET sub = replace(replace(sub, '\t', char(9)), '\n', char(10)),
  text = replace(replace(text, '\t', char(9)), '\n', char(10)), cmd = replace(cmd, '\t', char(9));
-- Column order is the order the engine reads by index; rows are written in page order.
CREATE TABLE prologue AS SELECT _id, wait, cond, CAST(sub AS BLOB) AS sub, CAST(text AS BLOB) AS text, color, name, tflags, bg, c1, c2, c3, c4, c5, c6, c7, c8, c9, fx, cflags, bgm, se, CAST(cmd AS BLOB) AS cmd FROM page WHERE script = 'prologue' ORDER BY _id;
CREATE TABLE night AS SELECT _id, wait, cond, CAST(sub AS BLOB) AS sub, CAST(text AS BLOB) AS text, color, name, tflags, bg, c1, c2, c3, c4, c5, c6, c7, c8, c9, fx, cflags, bgm, se, CAST(cmd AS BLOB) AS cmd FROM page WHERE script = 'night' ORDER BY _id;
CREATE TABLE omake AS SELECT _id, wait, cond, CAST(sub AS BLOB) AS sub, CAST(text AS BLOB) AS text, color, name, tflags, bg, c1, c2, c3, c4, c5, c6, c7, c8, c9, fx, cflags, bgm, se, CAST(cmd AS BLOB) AS cmd FROM page WHERE script = 'omake' ORDER BY _id;
CREATE TABLE afterword AS SELECT _id, wait, cond, CAST(sub AS BLOB) AS sub, CAST(text AS BLOB) AS text, color, name, tflags, bg, c1, c2, c3, c4, c5, c6, c7, c8, c9, fx, cflags, bgm, se, CAST(cmd AS BLOB) AS cmd FROM page WHERE script = 'afterword' ORDER BY _id;
CREATE TABLE paid AS SELECT _id, wait, cond, CAST(sub AS BLOB) AS sub, CAST(text AS BLOB) AS text, color, name, tflags, bg, c1, c2, c3, c4, c5, c6, c7, c8, c9, fx, cflags, bgm, se, CAST(cmd AS BLOB) AS cmd FROM page WHERE script = 'paid' ORDER BY _id;
