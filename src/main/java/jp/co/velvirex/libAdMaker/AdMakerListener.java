package jp.co.velvirex.libAdMaker;

/**
 * 広告受信結果を受け取るリスナー（アプリ側で実装する）
 */
public interface AdMakerListener {
	//広告受信成功
	public void onReceiveAdMaker();
	
	//広告受信失敗
	public void onFailedToReceiveAdMaker(String error);
}
