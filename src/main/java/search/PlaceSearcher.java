/*
 * Full-text search over roads, places, bus lines and stations, metro lines and taxi routes, using
 * a Lucene 3.6 index under the app's files directory. openIndex builds the index from six SQL
 * queries that all return the same columns, addRows turns each row into a Lucene document, and
 * search runs a title query limited to the requested type ids and turns each hit back into a map
 * item through toItem, whose class depends on the stored type.
 */
package search;

import aa.BusLineItem;
import aa.BusStationRequest;
import aa.ExtraMapItem;
import aa.RouteMapItem;

import android.content.Context;

import api.ApiClient;

import com.carto.core.MapPos;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.zenvevex.neshan.map.tools.GeoType;

/**
 * Finds the local database's items by the words of their names, in a Lucene index kept in the
 * app's files and built from the database on first use. Each item has a type id: 0 roads, 1
 * places, 2 bus lines and stations, 3 metro and taxi lines.
 */
public class PlaceSearcher {
    private static final int MAX_RESULTS = 50;
    /**
     * The zoom a road from the search is previewed at.
     */
    private static final float ROAD_ZOOM = 16;
    private final Context context;

    public PlaceSearcher(Context context) {
        this.context = context;
    }

    /**
     * The items of the given type ids whose names match the query (Lucene query syntax), best
     * match first, each with its score.
     */
    public List<BusStationRequest> search(String query, List<Integer> typeIds) throws IOException, ParseException {
        StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_36);
        // SHOULD clauses inside a MUST group: a hit needs at least one of the type ids, and an
        // empty list matches nothing.
        BooleanQuery types = new BooleanQuery();
        for (int typeId : typeIds)
            types.add(new TermQuery(new Term("typeId", String.valueOf(typeId))), BooleanClause.Occur.SHOULD);
        BooleanQuery search = new BooleanQuery();
        // QueryParser throws ParseException for text it cannot parse; it splits words with the
        // same StandardAnalyzer the index was built with, so they meet the analysed titles.
        search.add(new QueryParser(Version.LUCENE_36, "title", analyzer).parse(query), BooleanClause.Occur.MUST);
        search.add(types, BooleanClause.Occur.MUST);

        List<BusStationRequest> result = new ArrayList<>();
        // Reader and searcher are closed after each search, so every call reopens the index.
        try (IndexReader reader = IndexReader.open(openIndex(context)); IndexSearcher searcher = new IndexSearcher(reader)) {
            // At most MAX_RESULTS hits, highest score first.
            for (ScoreDoc hit : searcher.search(search, MAX_RESULTS).scoreDocs) {
                BusStationRequest item = toItem(searcher.doc(hit.doc));
                item.setScore(hit.score);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Synchronized so two searches never build the index at once; an existing index is never
     * rebuilt, so database changes reach the search only after the search directory is removed.
     */
    private static synchronized Directory openIndex(Context context) throws IOException {
        Directory directory = FSDirectory.open(new File(context.getFilesDir(), "search"));
        if (!IndexReader.indexExists(directory)) {
            try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_36, new StandardAnalyzer(Version.LUCENE_36)));
                 Statement statement = ApiClient.getConnection(context).createStatement()) {
                // Every query gives the columns typeId, id, title, description, type, category, x,
                // y and wkt, which addRows reads by name; a new source must give the same.
                addRows(writer, statement.executeQuery("SELECT 0 AS typeId, 0 AS id, name AS title, NULL AS description, 'road' AS type, category,"
                        + " ST_X(ST_CENTROID(GEOMETRY)) AS x, ST_Y(ST_CENTROID(GEOMETRY)) AS y, NULL AS wkt FROM roads"));
                // Points whose is_trap is not 0 stay out of the index.
                addRows(writer, statement.executeQuery("SELECT 1 AS typeId, points.id,"
                        + " (SELECT value FROM metadata JOIN metadata_dic ON metadata.dic_id = metadata_dic.id WHERE metadata.point_id = points.id AND metadata_dic.fieldName = 'title') AS title,"
                        + " (SELECT value FROM metadata JOIN metadata_dic ON metadata.dic_id = metadata_dic.id WHERE metadata.point_id = points.id AND metadata_dic.fieldName = 'address') AS description,"
                        + " layers.`table` AS type, 'POI' AS category, ST_X(ST_CENTROID(points.GEOMETRY)) AS x, ST_Y(ST_CENTROID(points.GEOMETRY)) AS y, ST_ASTEXT(points.GEOMETRY) AS wkt"
                        + " FROM points JOIN layers ON layers.id = points.layer_id WHERE points.is_trap = 0"));
                // The line number is cast to an integer and put before the title, so for
                // LINE_NUMBER 12.0 the title starts with "12 " and toItem can take the number back
                // as the first word.
                addRows(writer, statement.executeQuery("SELECT 2 AS typeId, ID AS id, CONCAT(CAST(CAST(LINE_NUMBER AS INT) AS VARCHAR), ' ', TITLE) AS title, NULL AS description, 'bus' AS type, 'BUS' AS category,"
                        + " ST_X(ST_CENTROID(GEOMETRY)) AS x, ST_Y(ST_CENTROID(GEOMETRY)) AS y, ST_ASTEXT(GEOMETRY) AS wkt FROM BUS_LINES"));
                addRows(writer, statement.executeQuery("SELECT 2 AS typeId, ID AS id, TITLE AS title, LINES AS description, 'busstations' AS type, 'BUS' AS category,"
                        + " ST_X(GEOMETRY) AS x, ST_Y(GEOMETRY) AS y, NULL AS wkt FROM BUS_STATIONS"));
                addRows(writer, statement.executeQuery("SELECT 3 AS typeId, LINENUMBER AS id, TITLE AS title, CONCAT(ORIGIN, ' - ', DESTINATION) AS description, 'metro' AS type, 'METRO' AS category,"
                        + " ST_X(ST_CENTROID(GEOMETRY)) AS x, ST_Y(ST_CENTROID(GEOMETRY)) AS y, NULL AS wkt FROM METRO_LINES"));
                addRows(writer, statement.executeQuery("SELECT 3 AS typeId, ID AS id, CONCAT(ORIGIN, ' - ', DESTINATION) AS title, COURSE AS description, 'taxi' AS type, 'TAXI' AS category,"
                        + " ST_X(ST_CENTROID(GEOMETRY)) AS x, ST_Y(ST_CENTROID(GEOMETRY)) AS y, ST_ASTEXT(GEOMETRY) AS wkt FROM TAXI"));
            } catch (SQLException e) {
                // SQL errors leave as IOException, the checked error search already declares.
                throw new IOException(e);
            }
        }
        return directory;
    }

    private static void addRows(IndexWriter writer, ResultSet rows) throws SQLException, IOException {
        while (rows.next()) {
            // Rows without a title are skipped, as the title is the only searched field.
            if (rows.getString("title") == null)
                continue;
            Document document = new Document();
            // Only the title is analysed into words; the other columns are stored as exact
            // strings, so a typeId such as "1" matches the TermQuery exactly.
            document.add(new Field("title", rows.getString("title"), Field.Store.YES, Field.Index.ANALYZED));
            for (String name : new String[]{"typeId", "id", "description", "type", "category", "x", "y", "wkt"}) {
                // Null columns are left out of the document, so toItem gets null for them.
                if (rows.getString(name) != null)
                    document.add(new Field(name, rows.getString(name), Field.Store.YES, Field.Index.NOT_ANALYZED));
            }
            writer.addDocument(document);
        }
        rows.close();
    }

    private static BusStationRequest toItem(Document document) throws IOException {
        // id, x and y must be in the document; parseInt and parseDouble throw on a missing one.
        int id = Integer.parseInt(document.get("id"));
        MapPos position = new MapPos(Double.parseDouble(document.get("x")), Double.parseDouble(document.get("y")));
        String title = document.get("title");
        String description = document.get("description");
        Geometry geometry;
        try {
            // Only places, bus lines and taxi routes store wkt; the others get a null geometry.
            geometry = document.get("wkt") == null ? null : new WKTReader().read(document.get("wkt"));
        } catch (org.locationtech.jts.io.ParseException e) {
            throw new IOException(e);
        }
        // The stored type picks the item class; bus stations and every place layer's table name
        // fall to default.
        switch (document.get("type")) {
            case "bus":
                // The line number is the title's first word, as the bus line query built it.
                return new BusLineItem(id, null, geometry, title, description, "bus", "BUS", title.split(" ")[0], null);
            case "metro":
                return new ExtraMapItem(id, position, title, description);
            case "taxi":
                return new RouteMapItem(id, geometry, title, description, "taxi", "TAXI");
            case "road":
                BusStationRequest road = new BusStationRequest(id, position, title, description, "road", document.get("category"));
                road.setZoom(ROAD_ZOOM);
                return road;
            default:
                // Bus stations have no wkt and take the plain constructor; places keep their
                // geometry, and their title is passed twice.
                if (geometry == null)
                    return new BusStationRequest(id, position, title, description, document.get("type"), document.get("category"));
                return new BusStationRequest(id, position, GeoType.Point, geometry, null, title, description, document.get("type"), title);
        }
    }
}
