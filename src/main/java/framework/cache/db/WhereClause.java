package framework.cache.db;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * WHERE 语句封装
 */
public class WhereClause {
	/**
	 * Each appended clause is wrapped in brackets and joined with AND, so "a=1 OR b=2" cannot
	 * widen the other conditions.
	 */
	public StringBuilder mWhereClause;
	public List<String> mParameters;

	public WhereClause() {
		mWhereClause = new StringBuilder();
		mParameters = new ArrayList<>();
	}

	/**
	 * 追加一个条件到当前的 WHERE 语句中。
	 * 
	 * @param clause
	 *            追加的 WHERE 语句
	 * @param parameters
	 *            追加的 WHERE 语句查询参数
	 */
	public <T> void appendClause(String clause, T... parameters) {
		// An empty clause also drops its parameters, keeping the ? count and argument count in
		// step.
		if (TextUtils.isEmpty(clause)) {
			return;
		}
		if (mWhereClause.length() != 0) {
			// 已存在查询条件，追加一个 AND
			mWhereClause.append(" AND ");
		}
		mWhereClause.append("(");
		mWhereClause.append(clause);
		mWhereClause.append(")");
		
		// Elements are turned into strings with toString, so a null element throws
		// NullPointerException.
		if (parameters != null) {
			for (T parameter : parameters) {
				mParameters.add(parameter.toString());
			}
		}
	}

	/**
	 * 获取当前查询对应的查询参数
	 * 
	 * @return 查询参数
	 */
	public String[] getParameters() {
		// An empty list gives an empty array, not null.
		String[] result = new String[mParameters.size()];
		return mParameters.toArray(result);
	}

	/**
	 * 获取当前 WHERE 语句
	 * 
	 * @return WHERE 语句
	 */
	public String getSelection() {
		// An empty result means no condition, which matches every row.
		return mWhereClause.toString();
	}
	
}
