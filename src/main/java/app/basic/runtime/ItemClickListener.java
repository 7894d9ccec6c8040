/*
 * Handles a click in the choice list: it drops dialog 3, stores the choice in the Run activity
 * and, when main_form_precedence is set, lets the activity continue.
 */
package app.basic.runtime;

import android.view.View;
import android.widget.AdapterView;

import com.velritix.basiccore.Run;

/**
 * 選択肢リスト項目クリックイベントリスナ
 */
public class ItemClickListener implements AdapterView.OnItemClickListener {

	public final Run activity;

	public ItemClickListener(Run basicActivity) {
		activity = basicActivity;
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener
	 * #onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			int position, final long id) {
		// リスト破棄
		activity.removeDialog(3);
		// 選択結果へ設定
		if (null != Run.listTarget) {
			// A numeric target gets the row position; otherwise it gets the text at that position
			// in listItems, or nothing if listItems is null.
			if (Run.listTarget.isNumeric()) {
				activity.setSelectedIndex(position);
			} else {
				if (null != Run.listItems) {
					activity.setSelectedItem(Run.listItems.getString(position));
				}
			}
		}
		if (Run.main_form_precedence) {
			activity.afterListSelection();
		}
	}
}
