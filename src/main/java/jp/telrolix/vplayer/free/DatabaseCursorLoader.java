/*
 * CursorLoader that queries a table in the CatalogDbHelper database directly rather than a content
 * provider. It passes a null URI to the parent, which still stores the projection, selection and
 * sort order; loadInBackground reads them back with the getters and runs them against tableName.
 */
package jp.telrolix.vplayer.free;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

public class DatabaseCursorLoader extends CursorLoader {

  /**
   * Null with the one-argument constructor; call setTableName before the load starts.
   */
  private String tableName = null;

  public DatabaseCursorLoader(Context ctx) {
    super(ctx);
  }

  public DatabaseCursorLoader(
    Context context,
    String tableName,
    String[] projection,
    String where,
    String[] whereArgs,
    String orderBy) {
    super(context, null, projection, where, whereArgs, orderBy);
    this.tableName = tableName;
  }

  @Override
  public Cursor loadInBackground() {
    return CatalogDbHelper.getInstance(getContext())
      .getReadableDatabase()
      .query(tableName, getProjection(), getSelection(), getSelectionArgs(), null, null, getSortOrder());
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }
}
