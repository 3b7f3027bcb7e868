-- The bundled database that dbbean/DbManager copies on first start (res/raw/iknowdoctor.db).
-- Rebuild: rm -f src/main/res/raw/iknowdoctor.db && sqlite3 src/main/res/raw/iknowdoctor.db < src/main/db/iknowdoctor.sql
-- Reference tables are read with raw SQL by SelectorInfoActivity and SearchHospitalActivity; the app tables are
-- those of the DbUtils beans (columns as DbUtils maps them) and of the raw SQL that reads them.
PRAGMA page_size = 1024;
PRAGMA user_version = 1;

-- Reference data: picked level by level (province, city, name), ordered by idx_num / cap_<column>.
CREATE TABLE hospital_info (id INTEGER PRIMARY KEY, province TEXT, city TEXT, hospital_name TEXT, idx_num INTEGER);
INSERT INTO hospital_info VALUES (1, '北京', '北京', '北京市第一人民医院', 1);
INSERT INTO hospital_info VALUES (2, '北京', '北京', '北京市中医医院', 2);
INSERT INTO hospital_info VALUES (3, '上海', '上海', '上海市第六人民医院', 3);
INSERT INTO hospital_info VALUES (4, '湖北', '武汉', '武汉市中心医院', 4);
INSERT INTO hospital_info VALUES (5, '湖北', '武汉', '武汉同济医院', 5);
INSERT INTO hospital_info VALUES (6, '广东', '广州', '广州市第一人民医院', 6);

CREATE TABLE school_info (id INTEGER PRIMARY KEY, province TEXT, city TEXT, school_name TEXT,
	cap_province TEXT, cap_city TEXT, cap_school TEXT);
INSERT INTO school_info VALUES (1, '北京', '北京', '北京医科大学', 'B', 'B', 'B');
INSERT INTO school_info VALUES (2, '上海', '上海', '上海医学院', 'S', 'S', 'S');
INSERT INTO school_info VALUES (3, '湖北', '武汉', '武汉医学院', 'H', 'W', 'W');
INSERT INTO school_info VALUES (4, '湖北', '武汉', '湖北中医药大学', 'H', 'W', 'H');

-- An empty category_two ends the pick at the first level.
CREATE TABLE depart_info (id INTEGER PRIMARY KEY, category_one TEXT, category_two TEXT, status INTEGER,
	create_time TEXT, modify_time TEXT);
INSERT INTO depart_info VALUES (1, '内科', '心血管内科', 1, '2015-01-01 00:00:00', '2015-01-01 00:00:00');
INSERT INTO depart_info VALUES (2, '内科', '消化内科', 1, '2015-01-01 00:00:00', '2015-01-01 00:00:00');
INSERT INTO depart_info VALUES (3, '外科', '普通外科', 1, '2015-01-01 00:00:00', '2015-01-01 00:00:00');
INSERT INTO depart_info VALUES (4, '外科', '骨科', 1, '2015-01-01 00:00:00', '2015-01-01 00:00:00');
INSERT INTO depart_info VALUES (5, '儿科', '', 1, '2015-01-01 00:00:00', '2015-01-01 00:00:00');

CREATE TABLE title_info (id INTEGER PRIMARY KEY, title_name TEXT);
INSERT INTO title_info VALUES (1, '住院医师');
INSERT INTO title_info VALUES (2, '主治医师');
INSERT INTO title_info VALUES (3, '副主任医师');
INSERT INTO title_info VALUES (4, '主任医师');

CREATE TABLE subject_info (id INTEGER PRIMARY KEY, subject_one TEXT, subject_two TEXT);
INSERT INTO subject_info VALUES (1, '临床医学', '内科学');
INSERT INTO subject_info VALUES (2, '临床医学', '外科学');
INSERT INTO subject_info VALUES (3, '基础医学', '人体解剖学');
INSERT INTO subject_info VALUES (4, '药学', '药理学');

-- App tables, empty. friendlist: FriendContactBean, keyed by the owner (uid) and the friend (tid).
CREATE TABLE friendlist (uid TEXT, tid TEXT, nick_name TEXT, user_name TEXT, hospital TEXT, departments TEXT,
	job TEXT, about TEXT, spell TEXT, user_icon TEXT, modify_time TEXT, PRIMARY KEY (uid, tid));
-- collect_info: CollectBean; one row per collected item of a user (no key constraint, so a user keeps several).
CREATE TABLE collect_info (uid TEXT, collect_id TEXT, type INTEGER, iscollect INTEGER);
-- chatlist: ChatListBean, one row per conversation of myid with uid.
CREATE TABLE chatlist (id INTEGER PRIMARY KEY AUTOINCREMENT, myid TEXT, uid TEXT, msg TEXT, time TEXT,
	count INTEGER, type INTEGER);
-- user_chat: ChatMsg, the messages of uid with tid (direction 1 = sent by uid).
CREATE TABLE user_chat (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, tid TEXT, msg TEXT, time TEXT,
	direction INTEGER);
-- up_info: UpBean, the likes a user gave (comment_id of the given type).
CREATE TABLE up_info (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, comment_id TEXT, type INTEGER,
	isagree INTEGER);
