-- Local database of the app: schema and seed.
-- Target: H2 1.4.197 with H2GIS 1.5.0 (GEOMETRY column type, && bounding-box operator, ST_* functions).
-- Geometries are stored in EPSG:3857 (Web Mercator metres).
-- The column names TABLE (layers) and ORDER (STATION_LINE) are SQL keywords, so they are written in
-- backticks here, as the Java code writes them; H2 reads `x` as the unquoted name X.
-- Some columns are read only by the sheet item classes (org/zenvevex/neshan/model/BottomSheetLayout).

-- layers: read by app/bottomsheet2/NearbyFragment.java (layers.id, layers.`table`, layers.style)
-- and app/bottomsheet2/NavigatorFragment.java (SELECT * ... JOIN layers ... WHERE `table`=?).
-- `table` holds the item type of the layer, for example 'restaurant', 'park', 'traffic_zone'.
CREATE TABLE IF NOT EXISTS layers (
    id INT NOT NULL PRIMARY KEY,
    `table` VARCHAR(100) NOT NULL,
    style VARCHAR(4000)
);

-- verified (0 for a place that needs checking), creator_*, editor_* and remote_id (the place's id
-- on the server): read by places/Place.java for the place sheet (PoiDetailFragment).
-- points: read by org/zenvevex/neshan/fragments/FloatFragment/FloatMapFragment.java (id, GEOMETRY)
-- and app/bottomsheet2/NearbyFragment.java (points.*: id, layer_id, is_trap, is_transparent, GEOMETRY).
CREATE TABLE IF NOT EXISTS points (
    id INT NOT NULL PRIMARY KEY,
    layer_id INT NOT NULL,
    is_trap INT DEFAULT 0 NOT NULL,
    is_transparent BOOLEAN DEFAULT FALSE NOT NULL,
    verified INT DEFAULT 1 NOT NULL,
    creator_id INT DEFAULT 0 NOT NULL,
    creator_name VARCHAR(255),
    editor_id INT DEFAULT 0 NOT NULL,
    editor_name VARCHAR(255),
    remote_id INT DEFAULT 0 NOT NULL,
    GEOMETRY GEOMETRY
);

-- metadata_dic: read by app/bottomsheet2/NearbyFragment.java (id, fieldName = 'title' / 'address').
CREATE TABLE IF NOT EXISTS metadata_dic (
    id INT NOT NULL PRIMARY KEY,
    fieldName VARCHAR(100) NOT NULL
);

-- metadata: read by app/bottomsheet2/NearbyFragment.java (point_id, dic_id, value).
CREATE TABLE IF NOT EXISTS metadata (
    id INT NOT NULL PRIMARY KEY,
    point_id INT NOT NULL,
    dic_id INT NOT NULL,
    value VARCHAR(4000)
);

-- polygons: read by app/bottomsheet2/NavigatorFragment.java (SELECT * ... JOIN layers: layer_id, GEOMETRY).
CREATE TABLE IF NOT EXISTS polygons (
    id INT NOT NULL PRIMARY KEY,
    layer_id INT NOT NULL,
    GEOMETRY GEOMETRY
);

-- BUS_LINES: read by app/bottomsheet/BusLineSheet.java (ID, LINE_NUMBER, TITLE, GEOMETRY),
-- app/bottomsheet/BusLineFragment.java (SELECT *: ID, LINE_NUMBER, GEOMETRY)
-- and app/bottomsheet2/NearbyFragment.java (ID, LINE_NUMBER, TITLE, GEOMETRY).
-- LINE_NUMBER is a floating-point number: the code reads it with getFloat and strips ".0".
-- DETAIL and TAG: read by BottomSheetLayoutBusItem (fields detail and tagItems).
CREATE TABLE IF NOT EXISTS BUS_LINES (
    ID BIGINT NOT NULL PRIMARY KEY,
    LINE_NUMBER DOUBLE,
    TITLE VARCHAR(255),
    DETAIL VARCHAR(4000),
    TAG VARCHAR(4000),
    GEOMETRY GEOMETRY
);

-- BUS_STATIONS: read by app/bottomsheet/BusLineFragment.java (BUS_STATIONS.*: ID, TITLE, LINES, GEOMETRY)
-- and app/bottomsheet2/NearbyFragment.java (ID, TITLE, GEOMETRY).
-- LINES: read by BottomSheetLayoutBusStationItem (field lines).
CREATE TABLE IF NOT EXISTS BUS_STATIONS (
    ID BIGINT NOT NULL PRIMARY KEY,
    TITLE VARCHAR(255),
    LINES VARCHAR(1000),
    GEOMETRY GEOMETRY
);

-- STATION_LINE: read by app/bottomsheet/BusLineFragment.java and app/bottomsheet2/NearbyFragment.java
-- (STATION_ID, LINE_ID, `ORDER` = position of the station along the line).
CREATE TABLE IF NOT EXISTS STATION_LINE (
    ID BIGINT NOT NULL PRIMARY KEY,
    STATION_ID BIGINT NOT NULL,
    LINE_ID BIGINT NOT NULL,
    `ORDER` INT NOT NULL
);

-- METRO_STATIONS: read by app/bottomsheet/MetroStationSheet.java (SELECT *: ID, LINENUMBER, TITLE, GEOMETRY).
-- TITLE_EN, TIMING, PRICE and TAG: read by BottomSheetLayoutMetroStationItem (fields titleEn, timing,
-- price, tag).
CREATE TABLE IF NOT EXISTS METRO_STATIONS (
    ID INT NOT NULL PRIMARY KEY,
    LINENUMBER INT NOT NULL,
    TITLE VARCHAR(255),
    TITLE_EN VARCHAR(255),
    TIMING VARCHAR(4000),
    PRICE VARCHAR(4000),
    TAG VARCHAR(4000),
    GEOMETRY GEOMETRY
);

-- METRO_LINES: read by app/bottomsheet/MetroStationSheet.java
-- (LINENUMBER, ORIGIN, DESTINATION, GEOMETRY, COLOR as #RRGGBB, TITLE).
CREATE TABLE IF NOT EXISTS METRO_LINES (
    LINENUMBER INT NOT NULL PRIMARY KEY,
    TITLE VARCHAR(255),
    ORIGIN VARCHAR(255),
    DESTINATION VARCHAR(255),
    COLOR VARCHAR(9),
    GEOMETRY GEOMETRY
);

-- TAXI: read by app/bottomsheet/TaxiLineFragment.java (SELECT *: ID, TID, GEOMETRY).
-- TID is the line number, bound with setFloat. ORIGIN, DESTINATION and COURSE: read by
-- BottomSheetLayoutTaxiItem (fields start, end and course).
CREATE TABLE IF NOT EXISTS TAXI (
    ID INT NOT NULL PRIMARY KEY,
    TID DOUBLE,
    ORIGIN VARCHAR(255),
    DESTINATION VARCHAR(255),
    COURSE VARCHAR(1000),
    GEOMETRY GEOMETRY
);

-- Seed of the place tables (layers, metadata_dic, points, metadata) for the points lookup
-- (FloatMapFragment) and the nearby list (NearbyFragment). Further rows follow below, each block
-- with its own comment.

INSERT INTO layers (id, `table`, style) VALUES (1, 'restaurant', NULL);
INSERT INTO layers (id, `table`, style) VALUES (2, 'park', NULL);
INSERT INTO layers (id, `table`, style) VALUES (3, 'parking', NULL);
INSERT INTO layers (id, `table`, style) VALUES (20000, 'personal', NULL);

INSERT INTO metadata_dic (id, fieldName) VALUES (1, 'title');
INSERT INTO metadata_dic (id, fieldName) VALUES (2, 'address');

-- Points in Yazd, Iran. Coordinates are EPSG:3857 metres computed from lon/lat (WGS84).
-- 1: lon 54.3600 lat 31.8900
INSERT INTO points (id, layer_id, is_trap, is_transparent, verified, creator_id, creator_name, editor_id, editor_name, remote_id, GEOMETRY) VALUES (1, 1, 0, FALSE, 0, 7, 'Sara', 9, 'Reza', 101, ST_GeomFromText('POINT(6051327.52 3748880.06)', 3857));
-- 2: lon 54.3620 lat 31.8912
INSERT INTO points (id, layer_id, is_trap, is_transparent, creator_id, creator_name, remote_id, GEOMETRY) VALUES (2, 1, 0, FALSE, 7, 'Sara', 102, ST_GeomFromText('POINT(6051550.16 3749037.39)', 3857));
-- 3: lon 54.3548 lat 31.8868
INSERT INTO points (id, layer_id, is_trap, is_transparent, GEOMETRY) VALUES (3, 2, 0, FALSE, ST_GeomFromText('POINT(6050748.66 3748460.52)', 3857));
-- 4: lon 54.3675 lat 31.8951
INSERT INTO points (id, layer_id, is_trap, is_transparent, GEOMETRY) VALUES (4, 2, 0, FALSE, ST_GeomFromText('POINT(6052162.41 3749548.73)', 3857));
-- 5: lon 54.3582 lat 31.8937
INSERT INTO points (id, layer_id, is_trap, is_transparent, verified, creator_id, creator_name, GEOMETRY) VALUES (5, 1, 0, FALSE, 0, 8, 'Ali', ST_GeomFromText('POINT(6051127.14 3749365.17)', 3857));
-- 6: lon 54.3650 lat 31.8902, a car park with live capacity
INSERT INTO points (id, layer_id, is_trap, is_transparent, GEOMETRY) VALUES (6, 3, 0, FALSE, ST_GeomFromText('POINT(6051884.11 3748906.29)', 3857));

INSERT INTO metadata (id, point_id, dic_id, value) VALUES (1, 1, 1, 'Old Town Kitchen');
INSERT INTO metadata (id, point_id, dic_id, value) VALUES (2, 1, 2, 'Imam Khomeini Street, Yazd');
INSERT INTO metadata (id, point_id, dic_id, value) VALUES (3, 2, 1, 'Windcatcher Restaurant');
INSERT INTO metadata (id, point_id, dic_id, value) VALUES (4, 2, 2, 'Qiam Street, Yazd');
INSERT INTO metadata (id, point_id, dic_id, value) VALUES (5, 3, 1, 'Garden Park');
INSERT INTO metadata (id, point_id, dic_id, value) VALUES (6, 3, 2, 'Shahid Beheshti Street, Yazd');
INSERT INTO metadata (id, point_id, dic_id, value) VALUES (7, 4, 1, 'Azadi Park');
INSERT INTO metadata (id, point_id, dic_id, value) VALUES (8, 4, 2, 'Kashani Street, Yazd');
INSERT INTO metadata (id, point_id, dic_id, value) VALUES (9, 5, 1, 'Courtyard Cafe Restaurant');
INSERT INTO metadata (id, point_id, dic_id, value) VALUES (10, 5, 2, 'Masjed Jameh Street, Yazd');
INSERT INTO metadata (id, point_id, dic_id, value) VALUES (11, 6, 1, 'City Center Parking');
INSERT INTO metadata (id, point_id, dic_id, value) VALUES (12, 6, 2, 'Imam Khomeini Street, Yazd');

-- reports: the errors reported on places, read by storage/ReportStore.java (point_id) for the
-- point-error review of LeftDrawerFragment, and emptied by db/LocalDataCleaner.clearAll.
CREATE TABLE IF NOT EXISTS reports (
    id INT NOT NULL PRIMARY KEY,
    point_id INT NOT NULL,
    description VARCHAR(4000)
);
INSERT INTO reports (id, point_id, description) VALUES (1, 1, 'Closed for good');
INSERT INTO reports (id, point_id, description) VALUES (2, 2, 'Wrong name');

-- notifications: read by notifications/NotificationCounter.java (seen) for the drawer's badge,
-- and emptied by db/LocalDataCleaner.clearAll.
CREATE TABLE IF NOT EXISTS notifications (
    id INT NOT NULL PRIMARY KEY,
    title VARCHAR(255),
    seen BOOLEAN DEFAULT FALSE NOT NULL
);
INSERT INTO notifications (id, title, seen) VALUES (1, 'Your place was checked', FALSE);
INSERT INTO notifications (id, title, seen) VALUES (2, 'New places near you', FALSE);
INSERT INTO notifications (id, title, seen) VALUES (3, 'Welcome', TRUE);

-- roads: read by search/PlaceSearcher.java (id, name, category, GEOMETRY), which indexes them for
-- the keyword search. category is 'street' or 'highway' (lists show no distance for either). The
-- lines follow the stub server's roads (stubs/stubserver/data.json).
CREATE TABLE IF NOT EXISTS roads (
    id INT NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    category VARCHAR(20),
    GEOMETRY GEOMETRY
);
INSERT INTO roads (id, name, category, GEOMETRY) VALUES (1, 'Imam Khomeini Street', 'street', ST_GeomFromText('LINESTRING(6050500 3748880, 6052200 3748880)', 3857));
INSERT INTO roads (id, name, category, GEOMETRY) VALUES (2, 'Qiam Street', 'street', ST_GeomFromText('LINESTRING(6051550 3748950, 6051550 3749600)', 3857));
INSERT INTO roads (id, name, category, GEOMETRY) VALUES (3, 'Azadi Highway', 'highway', ST_GeomFromText('LINESTRING(6052000 3749548, 6052300 3749548)', 3857));
-- A bus line with two stations along Imam Khomeini Street, for the nearby screen's transit tab
-- (app/bottomsheet2/NearbyFragment.java) and the search (search/PlaceSearcher.java).
INSERT INTO BUS_LINES (ID, LINE_NUMBER, TITLE, GEOMETRY) VALUES (81, 12, 'Old Town - Azadi', ST_GeomFromText('LINESTRING(6050600 3748890, 6052100 3748890, 6052100 3749540)', 3857));
INSERT INTO BUS_STATIONS (ID, TITLE, LINES, GEOMETRY) VALUES (81, 'Old Town', '12', ST_GeomFromText('POINT(6051350 3748890)', 3857));
INSERT INTO BUS_STATIONS (ID, TITLE, LINES, GEOMETRY) VALUES (82, 'City Center', '12', ST_GeomFromText('POINT(6051900 3748890)', 3857));
INSERT INTO STATION_LINE (ID, STATION_ID, LINE_ID, `ORDER`) VALUES (81, 81, 81, 1);
INSERT INTO STATION_LINE (ID, STATION_ID, LINE_ID, `ORDER`) VALUES (82, 82, 81, 2);

-- Transit seed, read by the bus line, bus station, live bus, metro station, metro line and taxi
-- sheets (app/bottomsheet: BusLineFragment, BusStationFragment, BusLineSheet, MetroStationSheet,
-- MetroLineFragment, TaxiLineFragment). Bus line 12 runs along Imam Khomeini Street (ID 1) and
-- back (ID 2); line 7 runs up Qiam Street. The stub server's live buses (stubs/stubserver/data.json)
-- follow the same lines.
INSERT INTO BUS_LINES (ID, LINE_NUMBER, TITLE, DETAIL, TAG, GEOMETRY) VALUES (1, 12, 'Azadi Square - Railway Station', 'Every 15 minutes', '[{"title":"Night service","color":"#3949ab"}]', ST_GeomFromText('LINESTRING(6050500 3748900, 6051550 3748900, 6052200 3748900)', 3857));
INSERT INTO BUS_LINES (ID, LINE_NUMBER, TITLE, DETAIL, TAG, GEOMETRY) VALUES (2, 12, 'Railway Station - Azadi Square', 'Every 15 minutes', NULL, ST_GeomFromText('LINESTRING(6052200 3748860, 6051550 3748860, 6050500 3748860)', 3857));
INSERT INTO BUS_LINES (ID, LINE_NUMBER, TITLE, DETAIL, TAG, GEOMETRY) VALUES (3, 7, 'Qiam Junction - Qiam North', 'Every 20 minutes', NULL, ST_GeomFromText('LINESTRING(6051550 3748900, 6051570 3749600)', 3857));

INSERT INTO BUS_STATIONS (ID, TITLE, LINES, GEOMETRY) VALUES (1, 'Azadi Square', '12', ST_GeomFromText('POINT(6050500 3748900)', 3857));
INSERT INTO BUS_STATIONS (ID, TITLE, LINES, GEOMETRY) VALUES (2, 'Bazaar', '12', ST_GeomFromText('POINT(6051000 3748900)', 3857));
INSERT INTO BUS_STATIONS (ID, TITLE, LINES, GEOMETRY) VALUES (3, 'Qiam Junction', '12, 7', ST_GeomFromText('POINT(6051550 3748900)', 3857));
INSERT INTO BUS_STATIONS (ID, TITLE, LINES, GEOMETRY) VALUES (4, 'Railway Station', '12', ST_GeomFromText('POINT(6052200 3748900)', 3857));
INSERT INTO BUS_STATIONS (ID, TITLE, LINES, GEOMETRY) VALUES (5, 'Qiam North', '7', ST_GeomFromText('POINT(6051570 3749600)', 3857));

INSERT INTO STATION_LINE (ID, STATION_ID, LINE_ID, `ORDER`) VALUES (1, 1, 1, 1);
INSERT INTO STATION_LINE (ID, STATION_ID, LINE_ID, `ORDER`) VALUES (2, 2, 1, 2);
INSERT INTO STATION_LINE (ID, STATION_ID, LINE_ID, `ORDER`) VALUES (3, 3, 1, 3);
INSERT INTO STATION_LINE (ID, STATION_ID, LINE_ID, `ORDER`) VALUES (4, 4, 1, 4);
INSERT INTO STATION_LINE (ID, STATION_ID, LINE_ID, `ORDER`) VALUES (5, 4, 2, 1);
INSERT INTO STATION_LINE (ID, STATION_ID, LINE_ID, `ORDER`) VALUES (6, 3, 2, 2);
INSERT INTO STATION_LINE (ID, STATION_ID, LINE_ID, `ORDER`) VALUES (7, 2, 2, 3);
INSERT INTO STATION_LINE (ID, STATION_ID, LINE_ID, `ORDER`) VALUES (8, 1, 2, 4);
INSERT INTO STATION_LINE (ID, STATION_ID, LINE_ID, `ORDER`) VALUES (9, 3, 3, 1);
INSERT INTO STATION_LINE (ID, STATION_ID, LINE_ID, `ORDER`) VALUES (10, 5, 3, 2);

-- Metro line 1 north of the old town; MetroLineFragment lists its stations in the order of their ids.
INSERT INTO METRO_LINES (LINENUMBER, TITLE, ORIGIN, DESTINATION, COLOR, GEOMETRY) VALUES (1, 'Metro line 1', 'Azadi', 'University', '#c2185b', ST_GeomFromText('LINESTRING(6050600 3749200, 6051300 3749300, 6052000 3749400)', 3857));
INSERT INTO METRO_STATIONS (ID, LINENUMBER, TITLE, TITLE_EN, TIMING, PRICE, TAG, GEOMETRY) VALUES (1, 1, 'Azadi', 'Azadi Station', NULL, NULL, '[{"title":"Elevator","color":"#1e88e5"}]', ST_GeomFromText('POINT(6050600 3749200)', 3857));
INSERT INTO METRO_STATIONS (ID, LINENUMBER, TITLE, TITLE_EN, TIMING, PRICE, TAG, GEOMETRY) VALUES (2, 1, 'Bazaar', 'Bazaar Station', '06:00 - 22:00, every 10 minutes', '5000 rials', '[{"title":"Parking","color":"#43a047"},{"title":"Elevator","color":"#1e88e5"}]', ST_GeomFromText('POINT(6051300 3749300)', 3857));
INSERT INTO METRO_STATIONS (ID, LINENUMBER, TITLE, TITLE_EN, TIMING, PRICE, TAG, GEOMETRY) VALUES (3, 1, 'University', 'University Station', NULL, NULL, NULL, ST_GeomFromText('POINT(6052000 3749400)', 3857));

-- Taxi line 3 and its return route (same TID).
INSERT INTO TAXI (ID, TID, ORIGIN, DESTINATION, COURSE, GEOMETRY) VALUES (1, 3, 'Azadi Square', 'Railway Station', 'Imam Khomeini-Qiam', ST_GeomFromText('LINESTRING(6050500 3748920, 6052200 3748920)', 3857));
INSERT INTO TAXI (ID, TID, ORIGIN, DESTINATION, COURSE, GEOMETRY) VALUES (2, 3, 'Railway Station', 'Azadi Square', 'Qiam-Imam Khomeini', ST_GeomFromText('LINESTRING(6052200 3748840, 6050500 3748840)', 3857));

-- Zones of the navigator: the layers whose `table` is 'traffic_zone' or 'odd_even', and their
-- polygons, read by ba/ZoneLayer.java (drawn by app/bottomsheet2/NavigatorFragment.java, which also
-- labels their borders) and by org/zenvevex/neshan/services/NavigatorService.java (the zone a fix
-- is in).
INSERT INTO layers (id, `table`, style) VALUES (10, 'traffic_zone', NULL);
INSERT INTO layers (id, `table`, style) VALUES (11, 'odd_even', NULL);
INSERT INTO polygons (id, layer_id, GEOMETRY) VALUES (1, 10, ST_GeomFromText('POLYGON((6051300 3748800, 6051800 3748800, 6051800 3749200, 6051300 3749200, 6051300 3748800))', 3857));
INSERT INTO polygons (id, layer_id, GEOMETRY) VALUES (2, 11, ST_GeomFromText('POLYGON((6050400 3748600, 6052400 3748600, 6052400 3749700, 6050400 3749700, 6050400 3748600))', 3857));
