/*
 * Lists the saved number rules from the rules table, sorted by name, and lets the user change or
 * delete one. load rereads the whole table into two parallel collections: the rules field holds
 * each row's data and the adapter holds its display text, so a list position indexes both. A tap
 * opens a single-choice dialog that writes the new rule through DBManager, and a long press asks
 * before deleting. Both actions reload the list afterwards so it matches the table.
 */
package com.fenvidex.phone2crm;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvidex.phone2crm.structure.NumberRuleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Правила для номеров (таблица rules): смена правила и удаление
 */
public class RulesFragment extends BaseFragment {
    /**
     * Filled only by load, which clears it first, so it never mixes rows from an earlier read.
     */
    private final List<NumberRuleInfo> rules = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rules_layout, container, false);
        getActivity().setTitle(R.string.rules);
        emptyText = view.findViewById(R.id.rules_empty);
        ListView list = view.findViewById(R.id.rules_list);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                chooseRule(rules.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                deleteRule(rules.get(position));
                // Returning true consumes the long press, so it is not also handled as a tap that
                // would open the rule dialog.
                return true;
            }
        });
        load();
        return view;
    }

    private void load() {
        rules.clear();
        adapter.clear();
        // A row's rule_id is used as an index into this array to get its label.
        String[] names = getResources().getStringArray(R.array.rule_names);
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        Cursor c = db.rawQuery("select _id, number, name, rule_id, unknown from rules order by name", null);
        while (c.moveToNext()) {
            NumberRuleInfo info = new NumberRuleInfo();
            // Columns are read by position, so this order must match the select list: _id, number,
            // name, rule_id, unknown.
            info.set(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4));
            rules.add(info);
            // A rule_id outside the array shows an empty label instead of failing; with three
            // names, rule_id 3 or -1 gives "name\nnumber - ".
            String rule = info.rule >= 0 && info.rule < names.length ? names[info.rule] : "";
            adapter.add(info.name + "\n" + info.number + " - " + rule);
        }
        c.close();
        DBManager.getInstance().closeDatabase();
        emptyText.setVisibility(rules.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void chooseRule(final NumberRuleInfo info) {
        new AlertDialog.Builder(getActivity())
                .setTitle(info.name)
                .setSingleChoiceItems(R.array.rule_names, info.rule, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index of the checked item becomes the new rule_id, the same index
                        // load uses for the label array; info.id is narrowed to int for this call.
                        DBManager.changeRule(null, (int) info.id, which);
                        dialog.dismiss();
                        load();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deleteRule(final NumberRuleInfo info) {
        new AlertDialog.Builder(getActivity())
                .setTitle(info.name)
                .setMessage(R.string.rule_delete_question)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes by the row's _id, then reloads so the row disappears from both
                        // collections.
                        DBManager.deleteFromTableRules(info.id);
                        load();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
