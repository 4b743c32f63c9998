/*
 * Tests the static helper behind the anonymous evaluator setup form. parent() builds a task view
 * with content entries whose ids run 1..n. child() builds a setup view linked to that parent, and
 * its "contententryentityids" parameter lists the contents it edits. Tests fill the child's
 * account and password shape with shape(), generate or fill rows, then sync them into the parent.
 * Contents not listed in the parameter must stay untouched. setEvalNum on the parent computes the
 * expected account count from its contents.
 */
package kd.sihc.soeem.business.domain.setanonevaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 匿名评估人设置（任务 11）
 */
public class SetAnonEvaluatorHelperTest {

    @BeforeEach
    public void setUp() {
        // Clears stored data before each test.
        HRBaseServiceHelper.clearAll();
    }

    /** 生成的账号密码同步到父任务所选内容，预计账号数随之算出 */
    @Test
    public void accountsReachChosenContents() {
        // Parent with three contents in mode "2" (not real-name); the child edits contents 1 and
        // 3.
        FormView parent = parent("2", 3);
        FormView child = child(parent, 1L, 3L);
        // Five accounts of "ab" plus 4 digits; passwords of "P", "#" and 3 digits.
        shape(child.getModel(), 5, "ab", 4, "P", "#", 3);
        SetAnonEvaluatorHelper.generateAccount(child);
        List<String> accounts = col(child.getModel().getEntryEntity("entryentity"), "accountanon");
        List<String> pwds = col(child.getModel().getEntryEntity("entryentity"), "passwordanon");
        // All five generated accounts and all five passwords must be distinct.
        assertEquals(5, new HashSet<>(accounts).size());
        assertEquals(5, new HashSet<>(pwds).size());
        assertTrue(accounts.stream().allMatch(a -> a.matches("ab\\d{4}")));
        assertTrue(pwds.stream().allMatch(p -> p.matches("P#\\d{3}")));
        // Copies the child's evaluatornummax (5) to contents 1 and 3 only; content 2 stays 0.
        SetAnonEvaluatorHelper.syncAnonEvaluatorToContentEntity(child, "evaluatornummax");
        SetAnonEvaluatorHelper.syncEvaluatorSubEntryToParent(child);
        DynamicObjectCollection contents = parent.getModel().getEntryEntity("contententryentity");
        assertEquals(accounts, col(contents.get(0).getDynamicObjectCollection("evaluatoranonsubentry"), "accountanon"));
        assertEquals(pwds, col(contents.get(2).getDynamicObjectCollection("evaluatoranonsubentry"), "passwordanon"));
        assertTrue(contents.get(1).getDynamicObjectCollection("evaluatoranonsubentry").isEmpty());
        assertEquals(0, contents.get(1).getInt("evaluatornummax"));
        // Syncing registers the parent view as a form action target of the child.
        assertTrue(child.getFormActionTargets().contains(parent));
        // Worked count: contents 1 and 3 each have a maximum of 5, and content 2 has 0, so 5 + 0 +
        // 5 = 10.
        SetAnonEvaluatorHelper.setEvalNum(parent);
        assertEquals(10, parent.getModel().getValue("evalnum"));
    }

    /** 位数 3-8、数量至多 500：越界不生成，边界内全部唯一 */
    @Test
    public void generateAccountKeepsLimits() {
        // Each triple is {count, account digits, password digits}; digits 2 or 9 fall outside 3-8,
        // and a count of 501 exceeds 500.
        int[][] outside = {{5, 2, 4}, {5, 9, 4}, {5, 4, 2}, {5, 4, 9}, {501, 4, 4}};
        for (int[] c : outside) {
            // No parent and no chosen contents; only the child model is checked.
            FormView view = child(null);
            shape(view.getModel(), c[0], "a", c[1], "", "", c[2]);
            SetAnonEvaluatorHelper.generateAccount(view);
            assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty(), Arrays.toString(c));
        }
        FormView view = child(null);
        // At the limits, 500 accounts of 3 digits fit among 1000 possible values and must all be
        // unique; null letters give digit-only accounts.
        shape(view.getModel(), 500, null, 3, null, null, 8);
        SetAnonEvaluatorHelper.generateAccount(view);
        List<String> accounts = col(view.getModel().getEntryEntity("entryentity"), "accountanon");
        assertEquals(500, new HashSet<>(accounts).size());
        assertTrue(accounts.stream().allMatch(a -> a.matches("\\d{3}")));
        assertTrue(col(view.getModel().getEntryEntity("entryentity"), "passwordanon").stream()
                .allMatch(p -> p.matches("\\d{8}")));
    }

    /** 按评估主体人数展开带账号的行，不带账号时每主体一行；总人数超 500 不变 */
    @Test
    public void bodiesFillEvaluatorRows() {
        // Two bodies, "领导" with 2 people and "同事" with 3; body() gives them ids 501 and 502.
        DynamicObjectCollection bodies = new DynamicObjectCollection();
        body(bodies, "领导", 2);
        body(bodies, "同事", 3);
        FormView view = child(null);
        shape(view.getModel(), 0, "", 5, "", "", 6);
        // With accounts, each body expands to one row per participant (2 + 3 = 5 rows), each row
        // carrying its body's participant number.
        SetAnonEvaluatorHelper.setEvaluatorBodyWithAccount(view, bodies);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList("领导", "领导", "同事", "同事", "同事"), col(rows, "evalbodynameanon"));
        assertEquals(5, new HashSet<>(col(rows, "accountanon")).size());
        assertEquals("3", rows.get(4).getString("participantnumber"));
        // Without accounts, one row per body and no account; the same rows collection is read
        // again, so it must be refilled in place.
        SetAnonEvaluatorHelper.setEvaluatorBodyWithoutAccount(view, bodies);
        assertEquals(Arrays.asList("领导", "同事"), col(rows, "evalbodynameanon"));
        assertEquals(Arrays.asList(null, null), col(rows, "accountanon"));
        // 2 + 3 + 496 = 501 participants exceeds 500, so the rows stay as they were.
        body(bodies, "外部", 496);
        SetAnonEvaluatorHelper.setEvaluatorBodyWithAccount(view, bodies);
        assertEquals(2, rows.size());
    }

    /** 内容初始化到设置界面；外部评估人的增、改、删与主体删除同步到所选内容 */
    @Test
    public void initializedOutsidersSyncToChosenContents() {
        // Source content with anonymous mode "10", one account row and two outsiders.
        DynamicObject entry = new DynamicObject();
        entry.set("anonmode", "10");
        entry.getDynamicObjectCollection("evaluatoranonsubentry").addNew().set("accountanon", "x001");
        outsider(entry.getDynamicObjectCollection("anonoutsidersubentry"), "张三");
        outsider(entry.getDynamicObjectCollection("anonoutsidersubentry"), "李四");
        FormView parent = parent("2", 3);
        FormView child = child(parent, 1L, 3L);
        // Copies mode, account rows and outsiders into the child model.
        SetAnonEvaluatorHelper.initializeData(entry, child);
        FormDataModel model = child.getModel();
        assertEquals("10", model.getValue("anonmode"));
        assertEquals(Arrays.asList("x001"), col(model.getEntryEntity("entryentity"), "accountanon"));
        SetAnonEvaluatorHelper.synAddOuterEvaluatorEntryToParent(child);
        // ChangeData row index 1 with new value "139" sets the second outsider's phone.
        SetAnonEvaluatorHelper.syncOuterEvaluatorInfoToParent(child, "evalorouttelanon",
                new ChangeData(null, 1, null, "139"));
        DynamicObjectCollection contents = parent.getModel().getEntryEntity("contententryentity");
        // Index 2 is content 3, one of the chosen contents.
        DynamicObjectCollection outs = contents.get(2).getDynamicObjectCollection("anonoutsidersubentry");
        assertEquals(Arrays.asList("张三", "李四"), col(outs, "evaloroutnameanon"));
        assertEquals(Arrays.asList(null, "139"), col(outs, "evalorouttelanon"));
        assertTrue(contents.get(1).getDynamicObjectCollection("anonoutsidersubentry").isEmpty());
        // Deleting the first outer row and syncing leaves only "李四" in content 1.
        model.getEntryEntity("outerentryentity").remove(0);
        SetAnonEvaluatorHelper.syncDeleteEvaluatorEntryToParent(child);
        assertEquals(Arrays.asList("李四"), col(contents.get(0).getDynamicObjectCollection("anonoutsidersubentry"),
                "evaloroutnameanon"));
        // Clearing every outer row empties the chosen contents' outsiders.
        model.getEntryEntity("outerentryentity").clear();
        SetAnonEvaluatorHelper.syncDeleteEvaluatorEntryToParent(child);
        assertTrue(contents.get(2).getDynamicObjectCollection("anonoutsidersubentry").isEmpty());
        SetAnonEvaluatorHelper.syncEvaluatorSubEntryToParent(child);
        // After the account rows are synced, this call with the sub-entry name is expected to
        // empty that sub-entry in content 1.
        SetAnonEvaluatorHelper.syncDeleteSubEntryToParent(child, "evaluatoranonsubentry");
        assertTrue(contents.get(0).getDynamicObjectCollection("evaluatoranonsubentry").isEmpty());
    }

    /** 预计账号数：有人数上限取上限，否则按匿名模式数行或累加人数；实名任务不算 */
    @Test
    public void evalNumFollowsAnonMode() {
        // Worked count: content 1 has a maximum of 4, which wins over its body of 9, giving 4.
        // Content 2 in mode "10" counts rows, giving 2. Content 3 in mode "20" adds participants,
        // 2 + 5 = 7. Content 4 has no rows, giving 0. The total is 13.
        FormView view = parent("2", 4);
        DynamicObjectCollection contents = view.getModel().getEntryEntity("contententryentity");
        contents.get(0).set("evaluatornummax", 4);
        body(contents.get(0).getDynamicObjectCollection("evaluatoranonsubentry"), "a", 9);
        contents.get(1).set("anonmode", "10");
        body(contents.get(1).getDynamicObjectCollection("evaluatoranonsubentry"), "b", 9);
        body(contents.get(1).getDynamicObjectCollection("evaluatoranonsubentry"), "c", 9);
        contents.get(2).set("anonmode", "20");
        body(contents.get(2).getDynamicObjectCollection("evaluatoranonsubentry"), "d", 2);
        body(contents.get(2).getDynamicObjectCollection("evaluatoranonsubentry"), "e", 5);
        contents.get(3).set("anonmode", "10");
        SetAnonEvaluatorHelper.setEvalNum(view);
        assertEquals(13, view.getModel().getValue("evalnum"));
        // Real-name mode "1": evalnum must stay null.
        view.getModel().setValue("realorcryptonym", "1");
        view.getModel().setValue("evalnum", null);
        SetAnonEvaluatorHelper.setEvalNum(view);
        assertNull(view.getModel().getValue("evalnum"));
    }

    /** 首个内容的设置复制到另一内容：范围去主键、子分录换新主键，实名任务不复制外部评估人开关 */
    @Test
    public void copiesFirstContentSetUp() {
        FormView view = parent("2", 2);
        DynamicObjectCollection contents = view.getModel().getEntryEntity("contententryentity");
        DynamicObject first = contents.get(0);
        first.set("evaluatornummax", 6);
        first.set("setouterevaluator", "1");
        // Scope row with id 77; the copy must carry no primary key.
        first.getDynamicObjectCollection("evaluatorscope").addNew().set("id", 77L);
        body(first.getDynamicObjectCollection("evaluatoranonsubentry"), "领导", 2);
        outsider(first.getDynamicObjectCollection("anonoutsidersubentry"), "张三");
        DynamicObject target = contents.get(1);
        // Copies the first content's setup onto the second.
        SetAnonEvaluatorHelper.syncAnonEvaluatorInfoToContent(view, target);
        assertEquals(6, target.getInt("evaluatornummax"));
        assertEquals("1", target.getString("setouterevaluator"));
        assertNull(target.getDynamicObjectCollection("evaluatorscope").get(0).getPkValue());
        DynamicObject copied = target.getDynamicObjectCollection("evaluatoranonsubentry").get(0);
        assertEquals("领导", copied.getString("evalbodynameanon"));
        // Copied sub-entry rows get a new primary key, distinct from the source row.
        assertNotEquals(first.getDynamicObjectCollection("evaluatoranonsubentry").get(0).getPkValue(),
                copied.getPkValue());
        assertEquals(Arrays.asList("张三"), col(target.getDynamicObjectCollection("anonoutsidersubentry"),
                "evaloroutnameanon"));
        // In real-name mode the outer-evaluator switch is not copied, but the maximum still is.
        view.getModel().setValue("realorcryptonym", "1");
        DynamicObject other = new DynamicObject();
        SetAnonEvaluatorHelper.syncAnonEvaluatorInfoToContent(view, other);
        assertNull(other.getString("setouterevaluator"));
        assertEquals(6, other.getInt("evaluatornummax"));
    }

    /** 字母前缀至多 4 个字母，特殊符号只能是一个允许的符号，空值可用 */
    @Test
    public void letterAndSymbolShape() {
        // The letter prefix may be empty or hold up to 4 letters of either case; 5 letters or any
        // digit fail.
        assertTrue(SetAnonEvaluatorHelper.isMatchLetter(""));
        assertTrue(SetAnonEvaluatorHelper.isMatchLetter("abCD"));
        assertFalse(SetAnonEvaluatorHelper.isMatchLetter("abcde"));
        assertFalse(SetAnonEvaluatorHelper.isMatchLetter("a1"));
        // A null symbol passes; exactly one allowed symbol such as "?" passes; two symbols or a
        // letter fail.
        assertTrue(SetAnonEvaluatorHelper.isSpecialSymbol(null));
        assertTrue(SetAnonEvaluatorHelper.isSpecialSymbol("?"));
        assertFalse(SetAnonEvaluatorHelper.isSpecialSymbol("##"));
        assertFalse(SetAnonEvaluatorHelper.isSpecialSymbol("a"));
    }

    /** 父任务界面：n 个内容，主键 1..n */
    private static FormView parent(String mode, int n) {
        // The content entries get ids 1..n, which child() refers to.
        FormView view = view("soeem_evaltask");
        view.getModel().setValue("realorcryptonym", mode);
        for (long id = 1; id <= n; id++) {
            view.getModel().getEntryEntity("contententryentity").addNew().set("id", id);
        }
        return view;
    }

    /** 评估人设置界面，作用于所选内容 */
    private static FormView child(FormView parent, Long... contentIds) {
        FormView view = view("soeem_setanonevaluator");
        // Lists the parent content ids that this setup applies to.
        view.getFormShowParameter().setCustomParam("contententryentityids", Arrays.asList(contentIds));
        // A null parent leaves the child with no parent view.
        view.setParentView(parent);
        return view;
    }

    private static FormView view(String formId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        return new FormView(param);
    }

    private static void shape(FormDataModel m, int num, String letter, int digits, String pwdLetter, String symbol,
            int pwdDigits) {
        m.setValue("evaluatornummax", num);
        m.setValue("accountletter", letter);
        m.setValue("accountnumdigit", digits);
        m.setValue("pwdletter", pwdLetter);
        m.setValue("pwdspecialsymbol", symbol);
        m.setValue("pwdnumdigit", pwdDigits);
    }

    private static void body(DynamicObjectCollection rows, String name, int number) {
        DynamicObject row = rows.addNew();
        // The id is the size after adding plus 500, so the rows in one collection get 501, 502 and
        // so on.
        row.set("id", (long) rows.size() + 500L);
        row.set("evalbodynameanon", name);
        row.set("participantnumber", number);
    }

    private static void outsider(DynamicObjectCollection rows, String name) {
        rows.addNew().set("evaloroutnameanon", name);
    }

    private static List<String> col(DynamicObjectCollection rows, String field) {
        // Missing values stay null in the list, so assertions can expect nulls.
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }
}
