package kd.sihc.soeem.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * @Description 评价预览与在线评价的公共常量
 */
public interface EvalPreviewConstants {

    /**
     * 可暂存、弃权的评价人类型（评价人类型编码）
     */
    List<String> GNETASKTYPE = Collections.unmodifiableList(Arrays.asList("2", "3", "7", "8"));

    /**
     * 匿名评价人类型
     */
    List<String> GNETASKANONTYPE = Collections.unmodifiableList(Arrays.asList("7", "8"));

    /**
     * 多选选项的勾选标识字段
     */
    String[] MUL_SELECTSICON = {"mul_selecticon0", "mul_selecticon1", "mul_selecticon2", "mul_selecticon3", "mul_selecticon4", "mul_selecticon5", "mul_selecticon6", "mul_selecticon7", "mul_selecticon8", "mul_selecticon9", "mul_selecticon10", "mul_selecticon11", "mul_selecticon12", "mul_selecticon13", "mul_selecticon14", "mul_selecticon15", "mul_selecticon16", "mul_selecticon17", "mul_selecticon18", "mul_selecticon19"};

    /**
     * 单选选项控件
     */
    String[] SIN_SELECTS = {"sin_selectbox0", "sin_selectbox1", "sin_selectbox2", "sin_selectbox3", "sin_selectbox4", "sin_selectbox5", "sin_selectbox6", "sin_selectbox7", "sin_selectbox8", "sin_selectbox9", "sin_selectbox10", "sin_selectbox11", "sin_selectbox12", "sin_selectbox13", "sin_selectbox14", "sin_selectbox15", "sin_selectbox16", "sin_selectbox17", "sin_selectbox18", "sin_selectbox19"};

    /**
     * 单选选项控件（纵向布局）
     */
    String[] SIN_SELECTS_DIRE = {"sin_selectbox_dire0", "sin_selectbox_dire1", "sin_selectbox_dire2", "sin_selectbox_dire3", "sin_selectbox_dire4", "sin_selectbox_dire5", "sin_selectbox_dire6", "sin_selectbox_dire7", "sin_selectbox_dire8", "sin_selectbox_dire9", "sin_selectbox_dire10", "sin_selectbox_dire11", "sin_selectbox_dire12", "sin_selectbox_dire13", "sin_selectbox_dire14", "sin_selectbox_dire15", "sin_selectbox_dire16", "sin_selectbox_dire17", "sin_selectbox_dire18", "sin_selectbox_dire19"};

    /**
     * 多选选项控件
     */
    String[] MUL_SELECTS = {"mul_selectbox0", "mul_selectbox1", "mul_selectbox2", "mul_selectbox3", "mul_selectbox4", "mul_selectbox5", "mul_selectbox6", "mul_selectbox7", "mul_selectbox8", "mul_selectbox9", "mul_selectbox10", "mul_selectbox11", "mul_selectbox12", "mul_selectbox13", "mul_selectbox14", "mul_selectbox15", "mul_selectbox16", "mul_selectbox17", "mul_selectbox18", "mul_selectbox19"};

    /**
     * 多选选项控件（纵向布局）
     */
    String[] MUL_SELECTS_DIRE = {"mul_selectbox_dire0", "mul_selectbox_dire1", "mul_selectbox_dire2", "mul_selectbox_dire3", "mul_selectbox_dire4", "mul_selectbox_dire5", "mul_selectbox_dire6", "mul_selectbox_dire7", "mul_selectbox_dire8", "mul_selectbox_dire9", "mul_selectbox_dire10", "mul_selectbox_dire11", "mul_selectbox_dire12", "mul_selectbox_dire13", "mul_selectbox_dire14", "mul_selectbox_dire15", "mul_selectbox_dire16", "mul_selectbox_dire17", "mul_selectbox_dire18", "mul_selectbox_dire19"};

    /**
     * 人员卡片信息字段
     */
    String[] PERINFO = {"gender", "age", "birthday", "adminorg", "position", "job"};

    /**
     * 组织卡片信息字段
     */
    String[] ORGINFO = {"parmanageorg", "company"};
}
