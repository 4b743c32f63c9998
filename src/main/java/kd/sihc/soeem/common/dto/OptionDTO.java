/*
 * Mutable bean carrying an option's name, its BigDecimal score and the needResopt text flag, with
 * a plain getter and setter for each.
 */
package kd.sihc.soeem.common.dto;

import java.math.BigDecimal;

/**
 * @Description 指标选项（名称、分值、是否需填写理由），以 JSON 存于指标行
 */
public class OptionDTO {

    private String name;

    private BigDecimal score;

    /**
     * Starts as the string "false" rather than null, so an option whose flag is never set still
     * reads back as "false".
     */
    private String needResopt = "false";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }

    public String getNeedResopt() {
        return needResopt;
    }

    public void setNeedResopt(String needResopt) {
        this.needResopt = needResopt;
    }
}
