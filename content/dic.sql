-- dic.db of the sample game: the dictionary (string tables, conditions, variables).
-- Value tables: _id 0..n-1 (no gaps), _value text. Id 0 of a table is a placeholder.
-- '\t' and '\n' in values stand for a tab and a newline; the UPDATEs at the end put them in.
PRAGMA user_version = 1;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Equal to script_version in the settings.
CREATE TABLE version (_id INTEGER PRIMARY KEY, _value TEXT);
INSERT INTO version VALUES (0, '1');

-- 1 = script a new game starts, 2 = script the title's Extra button starts.
CREATE TABLE system (_id INTEGER PRIMARY KEY, _value TEXT);
INSERT INTO system VALUES (0, NULL), (1, 'prologue'), (2, 'omake');

-- Script names = table names in scr.db = columns of ply.db's showed table.
CREATE TABLE scripts (_id INTEGER PRIMARY KEY, _value TEXT);
INSERT INTO scripts VALUES (0, NULL), (1, 'prologue'), (2, 'night'), (3, 'omake'), (4, 'afterword'), (5, 'paid');

-- Asset paths. An album thumbnail is res/@tmb/<value>.
CREATE TABLE images (_id INTEGER PRIMARY KEY, _value TEXT);
INSERT INTO images VALUES (0, NULL), (1, 'bg/room.tcj'), (2, 'bg/garden.tcj'), (3, 'bg/night.tcj'),
  (4, 'chara/aoi.tcp'), (5, 'chara/aoi_smile.tcp'), (6, 'chara/ren.tcp'), (7, 'fx/rain.tcp'),
  (8, 'cg/stars.tcj'), (9, 'cg/stars_2.tcj');

CREATE TABLE sounds (_id INTEGER PRIMARY KEY, _value TEXT);
INSERT INTO sounds VALUES (0, NULL), (1, 'bgm/day.ogg'), (2, 'bgm/night.ogg'), (3, 'se/door.ogg'), (4, 'se/bell.ogg');

-- Speaker names; tags such as @{NAME} are expanded.
CREATE TABLE names (_id INTEGER PRIMARY KEY, _value TEXT);
INSERT INTO names VALUES (0, NULL), (1, 'Aoi'), (2, 'Ren'), (3, '@{NAME}');

CREATE TABLE chapters (_id INTEGER PRIMARY KEY, _value TEXT);
INSERT INTO chapters VALUES (0, NULL), (1, '1. Morning'), (2, '2. Night'), (3, 'Bonus');

-- label\tbody, entries joined by \t\t.
CREATE TABLE tips (_id INTEGER PRIMARY KEY, _value TEXT);
INSERT INTO tips VALUES (0, NULL),
  (1, 'Choices\tWhat you choose sets flags.\nLater pages test them.\t\tYour name\tThe name you type is kept in NAME.');

-- TERM&TERM..., TERM = LEFT OP RIGHT (int or variable name). Id 0 is always true.
CREATE TABLE conditions (_id INTEGER PRIMARY KEY, _value TEXT);
INSERT INTO conditions VALUES (0, NULL), (1, 'RESULT == 0'), (2, 'RESULT == 1'),
  (3, 'TRUST >= 2&SEEN_NIGHT == 1'), (4, 'NAME !~ Sora'), (5, 'MOOD =~ calm/quiet'),
  (6, 'CLEAR == 1'), (7, 'TRUST < 2');

-- Text colours, decimal 0xRRGGBB: white, pale yellow, light blue, pink.
CREATE TABLE colors (_id INTEGER PRIMARY KEY, _value TEXT);
INSERT INTO colors VALUES (0, '16777215'), (1, '16777113'), (2, '11198719'), (3, '16756936');

-- Background position: bgImageId\toffsetX\toffsetY\tspanX\tspanY.
CREATE TABLE layouts (_id INTEGER PRIMARY KEY, _value TEXT);
INSERT INTO layouts VALUES (0, '1\t0\t0\t0\t0'), (1, '2\t1\t0\t0\t1');

-- Tweens: frames x\ty joined by \t\t, 32 ms each. Id 0 is not used.
CREATE TABLE actions (_id INTEGER PRIMARY KEY, _value TEXT);
INSERT INTO actions VALUES (0, NULL), (1, '0\t-6\t\t0\t-12\t\t0\t-6\t\t0\t0\t\t0\t-6\t\t0\t0');

-- _ptype 0 global / 1 local, _dtype 0 int / 1 string.
CREATE TABLE vars (_id INTEGER PRIMARY KEY, _name TEXT, _ptype INTEGER, _dtype INTEGER, _default TEXT);
INSERT INTO vars VALUES (0, 'NAME', 0, 1, 'Sora'), (1, 'SEEN_NIGHT', 0, 0, '0'),
  (2, 'TRUST', 1, 0, '0'), (3, 'MOOD', 1, 1, 'calm');

UPDATE tips SET _value = replace(replace(_value, '\t', char(9)), '\n', char(10));
UPDATE layouts SET _value = replace(_value, '\t', char(9));
UPDATE actions SET _value = replace(_value, '\t', char(9));
