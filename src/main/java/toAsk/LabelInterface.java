package toAsk;

import fragmentIndex.GoodAtInfoIndex;
import java.util.List;

/**
 * 添加标签 与我的标签 联动
 */
public interface LabelInterface {
	/**
	 * 标签的消息
	 * 
	 * @param my_list
	 */
	// 我的标签List
	public void getMyLabelList(List<GoodAtInfoIndex> my_list);
}
