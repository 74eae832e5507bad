/*
 * An immutable holder for the direction by which a screen was reached; it is fixed in the
 * constructor and read through getDirection.
 */
package jp.co.dradelor.gweb.data.common;

//**********************************************************************************
//処理全体説明
//	画面の呼出し条件（遷移方向）
//
//**********************************************************************************
public class DataCalledCondition
{
	/*
	 * 遷移方向　Forward:新しく開かれた画面　Backward:破棄後に復元された画面
	 */
	public enum TransitionDirection
	{
		Forward,
		Backward
	}

	/**
	 * The field is final and set only once, so a condition never changes after it is handed on; a
	 * null direction is stored as given.
	 */
	private final TransitionDirection mDirection;

	public DataCalledCondition(TransitionDirection pDirection)
	{
		mDirection = pDirection;
	}

	public TransitionDirection getDirection()
	{
		return mDirection;
	}
}
