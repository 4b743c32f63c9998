/*
 * Records what view code asks of the UI instead of showing it. Notifications, confirms, opened
 * forms, refreshes, visibility and enable flags, control metadata, operations and client actions
 * each go into a list or map that a caller reads back through the matching getter. Each new view
 * registers itself by page id in a static map. getView therefore finds views opened earlier,
 * including children opened by showForm, until clearViews is called.
 */
package kd.bos.form;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * 平台替身（stand-in）：表单视图，自带数据模型、页面缓存与控件，并把界面指令记录下来供宿主读取。
 */
public class FormView implements IFormView {
    /** 已打开的视图，按页面标识 */
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    private final FormShowParameter parameter;
    private final FormDataModel model;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<IFormView> formActionTargets = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<Map.Entry<String, Object>> clientActions = new ArrayList<>();
    private IFormView parentView;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.model = new FormDataModel(parameter.getFormId());
        VIEWS.put(parameter.getPageId(), this);
    }

    /**
     * 清空已打开视图的登记（测试用）
     */
    public static void clearViews() {
        VIEWS.clear();
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return VIEWS.get(pageId);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    /**
     * 放入 null 即移除
     */
    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    pageCache.remove(key);
                } else {
                    pageCache.put(key, value);
                }
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    /**
     * 控件在首次取用时创建
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, Control::new);
    }

    /**
     * 只提供 {@link IClientViewProxy}，其指令记入 {@link #getClientActions()}
     */
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            IClientViewProxy proxy = (action, param) -> clientActions.add(new AbstractMap.SimpleEntry<>(action, param));
            return type.cast(proxy);
        }
        // Any service type other than IClientViewProxy gives null.
        return null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            this.enable.put(key + "#" + row, enable);
        }
    }

    /**
     * 最近一次设定的可见性，未设定为 null
     */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /**
     * 最近一次设定的可用性，未设定为 null
     */
    public Boolean isEnable(String key) {
        return enable.get(key);
    }

    /**
     * 某行字段最近一次设定的可用性，未设定为 null
     */
    public Boolean isEnable(String key, int row) {
        return enable.get(key + "#" + row);
    }

    /**
     * 以参数的页面标识打开子视图，其父视图为本视图
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        new FormView(parameter).setParentView(this);
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, null, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, type, listener.getCallBackId()));
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getSuccesses() {
        return successes;
    }

    @Override
    public void sendFormAction(IFormView target) {
        formActionTargets.add(target);
    }

    public List<IFormView> getFormActionTargets() {
        return formActionTargets;
    }

    /**
     * 记为 ""
     */
    @Override
    public void updateView() {
        updatedViews.add("");
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    /**
     * 记为 "key#row"
     */
    @Override
    public void updateView(String key, int row) {
        updatedViews.add(key + "#" + row);
    }

    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        controlMetadata.put(key, props);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /**
     * 记录操作并返回成功结果
     */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        // The operation is not run, and the result reports success every time.
        operations.add(operationKey);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    public List<String> getOperations() {
        return operations;
    }

    /**
     * 经 IClientViewProxy 发出的指令（指令名 → 参数）
     */
    public List<Map.Entry<String, Object>> getClientActions() {
        return clientActions;
    }

    /**
     * 一次确认框：消息、按钮、类型（可为 null）与回调标识
     */
    public static class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmTypes type;
        public final String callBackId;

        Confirm(String message, MessageBoxOptions options, ConfirmTypes type, String callBackId) {
            this.message = message;
            this.options = options;
            this.type = type;
            this.callBackId = callBackId;
        }
    }
}
