/*
 * Builds one result Intent per layer up front, first one per base map of the application and then
 * one per row of the local layers table, and lists their names. filter rebuilds the shown Intents
 * and their names from that full list on every search change. A tap returns the shown Intent at
 * that position with RESULT_OK and closes the screen.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.yazd.R;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;

/**
 * The offline layers: the base maps and the layers of the local database, filtered by the search
 * word. The chosen one is handed back to the map (extras base, the base map's index, or layer_id
 * and name).
 */
public class LayersActivity extends AppCompatActivity {
    /**
     * The request code that MainActivity2 matches in onActivityResult.
     */
    public static final int REQUEST = 8040;
    public boolean guideRunning;
    private final List<Intent> layers = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    /**
     * shown and names stay in step, index for index, so a tapped row picks its matching Intent.
     */
    private final List<Intent> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layers);
        int count = ((NeshanApplication) getApplication()).getLayers().size();
        for (int i = 0; i < count; i++)
            layers.add(new Intent().putExtra("base", i).putExtra("name", getString(R.string.base_map) + " " + (i + 1)));
        try (Statement statement = ApiClient.getConnection(this).createStatement();
             ResultSet rs = statement.executeQuery("SELECT id, `table` FROM layers ORDER BY id")) {
            while (rs.next())
                layers.add(new Intent().putExtra("base", -1).putExtra("layer_id", rs.getInt("id")).putExtra("name", rs.getString("table")));
        } catch (SQLException e) {
            // On a database error, the list holds only the base maps.
            e.printStackTrace();
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        ListView list = findViewById(R.id.lvLayers);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, shown.get(position));
            finish();
        });
        EditText search = findViewById(R.id.etSearchWord);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        // The empty word matches every name, so the full list shows at start.
        filter("");
        Guide.getInstance().checkForHandlingGuide(this);
    }

    private void filter(String word) {
        shown.clear();
        names.clear();
        for (Intent layer : layers) {
            // A case-insensitive substring match on the trimmed word, so spaces around it are
            // ignored.
            if (layer.getStringExtra("name").toLowerCase().contains(word.trim().toLowerCase())) {
                shown.add(layer);
                names.add(layer.getStringExtra("name"));
            }
        }
        // The adapter holds the names list itself, so refilling that list and notifying updates
        // the rows.
        adapter.notifyDataSetChanged();
    }
}
