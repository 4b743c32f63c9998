package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * 平台替身（stand-in）：移动端单据打开参数。
 */
public class MobileBillShowParameter extends FormShowParameter {
}
