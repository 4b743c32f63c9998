package kd.bos.form;

/**
 * 平台替身（stand-in）：移动端表单打开参数。
 */
public class MobileFormShowParameter extends FormShowParameter {
}
