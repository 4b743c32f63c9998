package kd.bos.form.plugin;

/**
 * 平台替身（stand-in）：表单插件。
 */
public interface IFormPlugin {
}
