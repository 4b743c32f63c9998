/*
 * Builds and keeps in sync the evaluator settings of a form that configures anonymous evaluators.
 * generateAccount and setEvaluatorBodyWithAccount read the account and password settings from the
 * model, check them, and fill the "entryentity" rows with generated credentials that are unique
 * within one run. initializeData loads one parent content row into this form. The sync methods
 * then push edits back into every parent "contententryentity" row whose id is listed in the
 * "contententryentityids" show parameter, refresh those parent controls and send the actions to
 * the parent. setEvalNum and syncAnonEvaluatorInfoToContent total or copy this evaluator data at
 * the content level.
 */
package kd.sihc.soeem.business.domain.setanonevaluator;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc: 匿名方案评估人设置帮助类
 */
public class SetAnonEvaluatorHelper {
    /**
     * Pool of characters for every random digit in accounts and passwords. Each draw picks one of
     * its 10 entries uniformly.
     */
    private static final String SYMBOLS = "0123456789";
    /**
     * One shared SecureRandom serves both account and password generation.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Logger used by the catch blocks of the sync methods, which log failures and do not rethrow
     * them.
     */
    private static Log LOG = LogFactory.getLog(SetAnonEvaluatorHelper.class);

    /**
     * 设置评估人-生成账号密码
     *
     * @param view 视图
     */
    public static void generateAccount(IFormView view) {
        // Every setting is read from the model's header data entity, so the caller must have set
        // these fields before calling.
        DynamicObject dataEntity = view.getModel().getDataEntity();
        int number = dataEntity.getInt("evaluatornummax");
        String accountLetter = dataEntity.getString("accountletter");
        int accountNumDigit = dataEntity.getInt("accountnumdigit");
        String pwdLetter = dataEntity.getString("pwdletter");
        String symbol = dataEntity.getString("pwdspecialsymbol");
        int pwdNumDigit = dataEntity.getInt("pwdnumdigit");
        // The check runs before any rows are deleted, so invalid settings leave the existing
        // entries untouched. For example, accountnumdigit 2 or evaluatornummax 501 returns at
        // once. The 3-digit minimum gives at least 10^3 = 1000 distinct numeric suffixes, more
        // than the 500-row maximum, so the uniqueness retries below can always find a free value.
        if (accountNumDigit < 3 || accountNumDigit > 8 || pwdNumDigit < 3 || pwdNumDigit > 8 || number > 500) {
            // 账号密码位数只能在3到8位之间，且数量不超过500
            return;
        }
        // Old rows are cleared first so that new rows 0..number-1 line up index for index with the
        // generated lists.
        view.getModel().deleteEntryData("entryentity");
        // Rows are created before the lists are built. If the size check below fails, the rows
        // stay but are not filled.
        view.getModel().batchCreateNewEntryRow("entryentity", number);

        // Accounts and passwords are generated independently. Row i receives element i of each
        // list.
        List<String> accountList = getAccountList(accountLetter, accountNumDigit, number);
        List<String> pwdList = getPassWordList(pwdLetter, symbol, pwdNumDigit, number);
        if (accountList == null || accountList.size() != number || pwdList == null || pwdList.size() != number) {
            return;
        }
        // Each row gets its account and password through setValue on its row index, so the values
        // pass through the model's normal value-setting path.
        for (int index = 0; index < number; index++) {
            //账号
            view.getModel().setValue("accountanon", accountList.get(index), index);
            //密码
            view.getModel().setValue("passwordanon", pwdList.get(index), index);
        }
    }

    /**
     * Builds number accounts in order. Each is checked against those already in the list, so the
     * list has no duplicates within one call. Nothing here compares against accounts stored
     * elsewhere.
     */
    private static List<String> getAccountList(String accountLetter, int accountNumDigit, int number) {
        List<String> accountList = new ArrayList<>(number);

        for (int index = 0; index < number; index++) {
            // accountList grows by one per pass, so each call to getUniqueAccount checks against
            // all earlier results.
            String account = getUniqueAccount(accountList, accountNumDigit, accountLetter);
            accountList.add(account);
        }

        return accountList;
    }

    /**
     * 获取列表中不重复的账号
     *
     * @param list   已生成的账号列表
     * @param digit  随机数字位数
     * @param letter 账号字母前缀
     * @return 账号
     */
    private static String getUniqueAccount(List<String> list, int digit, String letter) {
        // Draws a candidate and retries by recursion whenever it already appears in the list. Each
        // retry draws a new random value.
        String account = randomAccount(digit, letter);
        // list.contains is a linear scan, so building n accounts costs up to about n²/2 string
        // comparisons. With the 500-row cap that is roughly 125,000.
        if (list.contains(account)) {
            account = getUniqueAccount(list, digit, letter);
        }
        return account;
    }

    /**
     * 生成字母前缀加随机数字的账号
     *
     * @param digit  随机数字位数
     * @param letter 账号字母前缀
     * @return 账号
     */
    private static String randomAccount(int digit, String letter) {
        // The digits are drawn one by one into a char array, so leading zeros are kept. With digit
        // 3, "007" is a valid suffix.
        char[] numDigit = new char[digit];
        for (int index = 0; index < digit; index++) {
            numDigit[index] = SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length()));
        }

        // With no prefix the account is only digits, for example "4821" for digit 4.
        if (HRStringUtils.isEmpty(letter)) {
            return new String(numDigit);
        }

        // For example, prefix "AB" with digit 3 gives something like "AB052". The total length is
        // the prefix length plus digit.
        return letter + new String(numDigit);

    }

    /**
     * Works like getAccountList but for passwords: each of the number passwords differs from the
     * earlier ones in the same call.
     */
    private static List<String> getPassWordList(String pwdLetter, String symbol, int pwdNumDigit, int number) {
        List<String> pwdList = new ArrayList<>(number);

        for (int index = 0; index < number; index++) {
            String pwd = getUniquePwd(pwdList, pwdNumDigit, pwdLetter, symbol);
            pwdList.add(pwd);
        }

        return pwdList;
    }


    /**
     * 获取列表中不重复的密码
     *
     * @param list   已生成的密码列表
     * @param digit  随机数字位数
     * @param letter 密码字母前缀
     * @param symbol 密码特殊符号
     * @return 密码
     */
    private static String getUniquePwd(List<String> list, int digit, String letter, String symbol) {
        // Retries by recursion until the candidate is not yet in the list. The digit count is 3 to
        // 8 and the row limit is 500, so there are at least 1000 possible values.
        String passWord = randomPassword(digit, letter, symbol);
        if (list.contains(passWord)) {
            passWord = getUniquePwd(list, digit, letter, symbol);
        }
        return passWord;
    }

    /**
     * 生成字母前缀、特殊符号加随机数字的密码
     *
     * @param digit  随机数字位数
     * @param letter 密码字母前缀
     * @param symbol 密码特殊符号
     * @return 密码
     */
    private static String randomPassword(int digit, String letter, String symbol) {
        // The numeric tail is drawn the same way as in randomAccount.
        char[] numDigit = new char[digit];
        for (int index = 0; index < digit; index++) {
            numDigit[index] = SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length()));
        }

        String word = new String(numDigit);

        // The symbol goes on first and the letter prefix is then placed before it. The final order
        // is letter, then symbol, then digits.
        if (HRStringUtils.isNotEmpty(symbol)) {
            word = symbol + word;
        }

        // For example, letter "pw", symbol "#" and digit 4 give something like "pw#0193". Without
        // a symbol this becomes "pw0193", and without both it is just "0193".
        if (HRStringUtils.isNotEmpty(letter)) {
            word = letter + word;
        }

        return word;
    }

    /**
     * 当“主体人群抽取规则”的抽取规则为：评估主体名称+人数
     * 需根据“主体人群抽取规则”侧具体数值，在评估人列表自动加入评估主体名称，并自动生成评估人账号和密码
     *
     * @param view        视图
     * @param entryEntity 评估主体分录
     */
    public static void setEvaluatorBodyWithAccount(IFormView view, DynamicObjectCollection entryEntity) {
        // With no evaluation body rows the method returns before reading settings, so existing
        // evaluator rows are kept.
        if (entryEntity == null || entryEntity.size() == 0) {
            return;
        }
        // The total row count is the sum of participantnumber over all bodies. Bodies with 2 and 3
        // participants give 5 rows, and a body with 0 adds none.
        int number = entryEntity.stream().mapToInt(entry -> entry.getInt("participantnumber")).sum();
        DynamicObject dataEntity = view.getModel().getDataEntity();
        String accountLetter = dataEntity.getString("accountletter");
        int accountNumDigit = dataEntity.getInt("accountnumdigit");
        String pwdLetter = dataEntity.getString("pwdletter");
        String symbol = dataEntity.getString("pwdspecialsymbol");
        int pwdNumDigit = dataEntity.getInt("pwdnumdigit");
        // The same check as in generateAccount, but it caps the summed participant count at 500
        // instead of evaluatornummax.
        if (accountNumDigit < 3 || accountNumDigit > 8 || pwdNumDigit < 3 || pwdNumDigit > 8 || number > 500) {
            // 账号密码位数只能在3到8位之间，且数量不超过500
            return;
        }
        view.getModel().deleteEntryData("entryentity");
        view.getModel().batchCreateNewEntryRow("entryentity", number);

        List<String> accountList = getAccountList(accountLetter, accountNumDigit, number);
        List<String> pwdList = getPassWordList(pwdLetter, symbol, pwdNumDigit, number);
        if (accountList == null || accountList.size() != number || pwdList == null || pwdList.size() != number) {
            return;
        }

        // 从评估主体子队列中设置值
        int index = 0;

        for (DynamicObject entry : entryEntity) {
            int participantNumber = entry.getInt("participantnumber");
            // Each body fills participantnumber consecutive rows with its own fields. With counts
            // 2 and 3, rows 0-1 copy the first body and rows 2-4 copy the second, while each row
            // still gets its own account and password.
            for (int row = 0; row < participantNumber; row++) {
                //评估主体名称（匿名）
                view.getModel().setValue("evalbodynameanon", entry.getString("evalbodynameanon"), index);
                //“评估主体权重（匿名）”
                view.getModel().setValue("evalbodyweightanon", entry.getInt("evalbodyweightanon"), index);
                //“参与评估人数”
                view.getModel().setValue("participantnumber", entry.getInt("participantnumber"), index);
                //“主体描述（匿名）”
                view.getModel().setValue("descriptionanon", entry.getString("descriptionanon"), index);

                //账号
                view.getModel().setValue("accountanon", accountList.get(index), index);
                //密码
                view.getModel().setValue("passwordanon", pwdList.get(index), index);

                index++;
            }
        }
    }

    /**
     * 按评估主体分录逐行设置评估人列表的评估主体信息，不生成账号和密码
     *
     * @param view        视图
     * @param entryEntity 评估主体分录
     */
    public static void setEvaluatorBodyWithoutAccount(IFormView view, DynamicObjectCollection entryEntity) {
        // An empty or null body list returns without clearing the current evaluator rows.
        if (entryEntity == null || entryEntity.size() == 0) {
            return;
        }
        view.getModel().deleteEntryData("entryentity");
        // Creates exactly one row per body. participantnumber is copied as a value, not expanded
        // into rows, and the account and password cells of the new rows stay unset.
        view.getModel().batchCreateNewEntryRow("entryentity", entryEntity.size());
        for (int index = 0; index < entryEntity.size(); index++) {
            //评估主体名称（匿名）
            view.getModel().setValue("evalbodynameanon", entryEntity.get(index).getString("evalbodynameanon"), index);
            view.getModel().setValue("evalbodyweightanon", entryEntity.get(index).getInt("evalbodyweightanon"), index);
            view.getModel().setValue("participantnumber", entryEntity.get(index).getInt("participantnumber"), index);
            view.getModel().setValue("descriptionanon", entryEntity.get(index).getString("descriptionanon"), index);
        }
    }

    /**
     * 初始化数据
     *
     * @param entry 内容分录行
     * @param view  视图
     */
    public static void initializeData(DynamicObject entry, IFormView view) {
        // Copies the header-level evaluator settings from the given content row into this form's
        // model before its entries are rebuilt.
        view.getModel().setValue("specificevaluator", entry.getString("specificevaluator"));
        view.getModel().setValue("evaluatornummax", entry.getInt("evaluatornummax"));
        view.getModel().setValue("evalmainbody", entry.getString("evalmainbody"));
        view.getModel().setValue("anonmode", entry.getString("anonmode"));
        view.getModel().setValue("accountletter", entry.getString("accountletter"));
        view.getModel().setValue("accountnumdigit", entry.getInt("accountnumdigit"));
        view.getModel().setValue("pwdletter", entry.getString("pwdletter"));
        view.getModel().setValue("pwdspecialsymbol", entry.getString("pwdspecialsymbol"));
        view.getModel().setValue("pwdnumdigit", entry.getInt("pwdnumdigit"));
        // The scope is a collection value and is assigned to the field as a whole.
        view.getModel().setValue("evaluatorscope", entry.getDynamicObjectCollection("evaluatorscope"));
        view.getModel().setValue("setouterevaluator", entry.getString("setouterevaluator"));
        // 设置子单据体信息
        DynamicObjectCollection subEntry = entry.getDynamicObjectCollection("evaluatoranonsubentry");
        // The evaluator rows are replaced only when the source has data. If the content row has no
        // sub-entries, whatever rows this form already holds are left as they are.
        if (subEntry != null && subEntry.size() > 0) {
            view.getModel().deleteEntryData("entryentity");
            view.getModel().batchCreateNewEntryRow("entryentity", subEntry.size());
            for (int index = 0; index < subEntry.size(); index++) {
                //评估主体名称（匿名）
                view.getModel().setValue("evalbodynameanon", subEntry.get(index).getString("evalbodynameanon"), index);
                view.getModel().setValue("evalbodyweightanon", subEntry.get(index).getInt("evalbodyweightanon"), index);
                view.getModel().setValue("participantnumber", subEntry.get(index).getInt("participantnumber"), index);
                view.getModel().setValue("descriptionanon", subEntry.get(index).getString("descriptionanon"), index);
                // Saved accounts and passwords are restored as stored, not generated again.
                view.getModel().setValue("accountanon", subEntry.get(index).getString("accountanon"), index);
                view.getModel().setValue("passwordanon", subEntry.get(index).getString("passwordanon"), index);
            }
        }
        // 设置外部评估人子单据体信息
        DynamicObjectCollection outsiderSubEntry = entry.getDynamicObjectCollection("anonoutsidersubentry");
        // Outsider rows follow the same rule: they are replaced only when the source collection is
        // non-empty.
        if (outsiderSubEntry != null && outsiderSubEntry.size() > 0) {
            view.getModel().deleteEntryData("outerentryentity");
            view.getModel().batchCreateNewEntryRow("outerentryentity", outsiderSubEntry.size());
            for (int index = 0; index < outsiderSubEntry.size(); index++) {
                view.getModel().setValue("evaloroutnameanon", outsiderSubEntry.get(index).getString("evaloroutnameanon"), index);
                view.getModel().setValue("evalorouttelanon", outsiderSubEntry.get(index).getString("evalorouttelanon"), index);
                view.getModel().setValue("evaloroutemailanon", outsiderSubEntry.get(index).getString("evaloroutemailanon"), index);
                view.getModel().setValue("evaloroutcompanyanon", outsiderSubEntry.get(index).getString("evaloroutcompanyanon"), index);
                view.getModel().setValue("evaloroutadminorganon", outsiderSubEntry.get(index).getString("evaloroutadminorganon"), index);
                view.getModel().setValue("evaloroutposanon", outsiderSubEntry.get(index).getString("evaloroutposanon"), index);
                view.getModel().setValue("evaloroutstdposanon", outsiderSubEntry.get(index).getString("evaloroutstdposanon"), index);
                view.getModel().setValue("evaloroutjobanon", outsiderSubEntry.get(index).getString("evaloroutjobanon"), index);
            }
        }
    }

    /**
     * Writes the current header value of field name from this form into that same field of every
     * selected parent content row. The selected rows are those whose id is in the
     * contententryentityids show parameter.
     */
    public static void syncAnonEvaluatorToContentEntity(IFormView view, String name) {
        try {
            List<Long> contentIds = view.getFormShowParameter().getCustomParam("contententryentityids");
            IFormView parentView = view.getParentView();
            // No selected ids or no parent view means nothing is synced. An empty parent entry
            // list below ends the call the same way.
            if (contentIds == null || contentIds.size() <= 0 || parentView == null) {
                return;
            }
            DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("contententryentity");
            if (entryEntity == null || entryEntity.size() <= 0) {
                return;
            }

            for (DynamicObject entry : entryEntity) {
                // Rows are matched by their long id against the id list. Rows not listed are
                // skipped and left unchanged.
                if (!contentIds.contains(entry.getLong("id"))) {
                    continue;
                }
                // 同步信息
                entry.set(name, view.getModel().getValue(name));
            }
            // 更新父界面
            parentView.updateView("contententryentity");
            view.sendFormAction(parentView);
        } catch (Exception exception) {
            LOG.error("syncAnonEvaluatorToContentEntity error: ", exception);
        }

    }

    /**
     * Sets the property named by subEntry to null on every selected parent content row, then
     * refreshes both the content entry and that sub-entry in the parent.
     */
    public static void syncDeleteSubEntryToParent(IFormView view, String subEntry) {
        try {
            List<Long> contentIds = view.getFormShowParameter().getCustomParam("contententryentityids");
            IFormView parentView = view.getParentView();
            if (contentIds == null || contentIds.size() <= 0 || parentView == null) {
                return;
            }
            DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("contententryentity");
            if (entryEntity == null || entryEntity.size() <= 0) {
                return;
            }

            for (DynamicObject entry : entryEntity) {
                if (!contentIds.contains(entry.getLong("id"))) {
                    continue;
                }
                // 同步信息
                entry.set(subEntry, null);
            }
            // 更新父界面
            parentView.updateView("contententryentity");
            parentView.updateView(subEntry);
            view.sendFormAction(parentView);
        } catch (Exception exception) {
            LOG.error("syncDeleteSubEntryToParent error: ", exception);
        }
    }

    /**
     * 同步添加评估人单据体信息到父界面
     *
     * @param view 视图
     */
    public static void syncEvaluatorSubEntryToParent(IFormView view) {
        // Replaces the evaluatoranonsubentry rows of each selected parent content row with copies
        // of this form's "entryentity" rows.
        try {
            List<Long> contentIds = view.getFormShowParameter().getCustomParam("contententryentityids");
            IFormView parentView = view.getParentView();
            if (contentIds == null || contentIds.size() <= 0 || parentView == null) {
                return;
            }
            // 评估主体信息
            DynamicObjectCollection entity = view.getModel().getEntryEntity("entryentity");
            // If this form has no evaluator rows, the method returns and the parent's sub-entries
            // are kept, not cleared. Clearing is done by syncDeleteSubEntryToParent.
            if (entity == null || entity.size() == 0) {
                return;
            }
            DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("contententryentity");
            if (entryEntity == null || entryEntity.size() <= 0) {
                return;
            }

            for (DynamicObject entry : entryEntity) {
                if (!contentIds.contains(entry.getLong("id"))) {
                    continue;
                }
                // 同步信息
                DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("evaluatoranonsubentry");
                // The row type is taken from the target collection so that the new rows match the
                // parent sub-entry's structure.
                DynamicObjectType subEntryType = subEntryColl.getDynamicObjectType();
                // Clearing before adding means the parent ends with exactly as many rows as this
                // form, in the same order.
                subEntryColl.clear();
                for (DynamicObject dy : entity) {
                    DynamicObject subEntry = new DynamicObject(subEntryType);
                    // Each copied row gets a newly generated id from ORM rather than the id of its
                    // source row.
                    subEntry.set("id", ORM.create().genLongId(subEntryType));
                    subEntry.set("evalbodynameanon", dy.getString("evalbodynameanon"));
                    subEntry.set("evalbodyweightanon", dy.getInt("evalbodyweightanon"));
                    subEntry.set("participantnumber", dy.getInt("participantnumber"));
                    subEntry.set("descriptionanon", dy.getString("descriptionanon"));
                    subEntry.set("accountanon", dy.getString("accountanon"));
                    subEntry.set("passwordanon", dy.getString("passwordanon"));
                    subEntryColl.add(subEntry);
                }

            }
            // 更新父界面
            parentView.updateView("evaluatoranonsubentry");
            view.sendFormAction(parentView);
        } catch (Exception exception) {
            LOG.error("syncEvaluatorSubEntryToParent error: ", exception);
        }
    }

    /**
     * Accepts an empty prefix, or 1 to 4 ASCII letters. For example, "abcd" passes, "abcde" fails
     * on length, and "a1" fails the pattern.
     */
    public static boolean isMatchLetter(String letter) {
        if (HRStringUtils.isEmpty(letter)) {
            return Boolean.TRUE;
        }

        if (letter.length() > 4) {
            return Boolean.FALSE;
        }

        // String.matches requires the whole string to match, so any non-letter anywhere makes this
        // false.
        return letter.matches("[a-zA-Z]+");
    }

    /**
     * Accepts an empty value, or exactly one character from the allowed set. For example, "#"
     * passes, "##" fails on length, and "_" fails because it is not in the set.
     */
    public static boolean isSpecialSymbol(String symbol) {
        if (HRStringUtils.isEmpty(symbol)) {
            return Boolean.TRUE;
        }

        if (symbol.length() != 1) {
            return Boolean.FALSE;
        }

        String symbolField = "~!@#$%^&*-+=?";
        return symbolField.contains(symbol);
    }

    public static void setEvalNum(IFormView view) {
        if (view == null) {
            return;
        }

        // The count is computed only when realorcryptonym is "2". For any other mode, evalnum is
        // left as it is.
        String mode = view.getModel().getDataEntity().getString("realorcryptonym");
        if (HRStringUtils.equals("2", mode)) {
            DynamicObjectCollection contentEntry = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
            if (CollectionUtils.isEmpty(contentEntry)) {
                return;
            }
            // Sums across the content rows. A positive evaluatornummax counts as given. Otherwise
            // the count comes from the sub-entries according to anonmode.
            int evalNum = 0;
            for (DynamicObject content : contentEntry) {
                int numMax = content.getInt("evaluatornummax");
                if (numMax > 0) {
                    evalNum = numMax + evalNum;
                } else {
                    DynamicObjectCollection subEntry = content.getDynamicObjectCollection("evaluatoranonsubentry");
                    if (CollectionUtils.isEmpty(subEntry)) {
                        continue;
                    }
                    String anonMode = content.getString("anonmode");

                    // Mode "10" counts one per sub-entry row. Mode "20" adds each row's
                    // participantnumber. Any other mode adds nothing. For example, rows with max 5
                    // and with max 0, mode "20" and participants 2 and 3 give 5 + 5 = 10.
                    if (HRStringUtils.equals("10", anonMode)) {
                        evalNum = evalNum + subEntry.size();
                    } else if (HRStringUtils.equals("20", anonMode)) {
                        for (DynamicObject subDy : subEntry) {
                            int number = subDy.getInt("participantnumber");
                            evalNum = evalNum + number;
                        }
                    }
                }
            }
            //预计账号数量
            view.getModel().setValue("evalnum", evalNum);

        }
    }


    /**
     * Rebuilds anonoutsidersubentry on each selected parent content row from this form's
     * "outerentryentity" rows, copying the eight outsider fields into rows with new ids.
     * syncOuterEvaluatorInfoToParent also calls it when row counts differ.
     */
    public static void synAddOuterEvaluatorEntryToParent(IFormView view) {
        try {
            List<Long> contentIds = view.getFormShowParameter().getCustomParam("contententryentityids");
            IFormView parentView = view.getParentView();
            if (contentIds == null || contentIds.size() <= 0 || parentView == null) {
                return;
            }
            DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("contententryentity");
            if (entryEntity == null || entryEntity.size() <= 0) {
                return;
            }
            // 外部评估人信息
            DynamicObjectCollection entity = view.getModel().getEntryEntity("outerentryentity");
            // An empty outsider list returns without clearing the parent.
            // syncDeleteEvaluatorEntryToParent handles the empty case.
            if (entity == null || entity.size() == 0) {
                return;
            }

            for (DynamicObject entry : entryEntity) {
                if (!contentIds.contains(entry.getLong("id"))) {
                    continue;
                }
                // 同步信息
                DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("anonoutsidersubentry");
                DynamicObjectType subEntryType = subEntryColl.getDynamicObjectType();
                subEntryColl.clear();
                for (DynamicObject dy : entity) {
                    DynamicObject subEntry = new DynamicObject(subEntryType);
                    subEntry.set("id", ORM.create().genLongId(subEntryType));
                    subEntry.set("evaloroutnameanon", dy.getString("evaloroutnameanon"));
                    subEntry.set("evalorouttelanon", dy.getString("evalorouttelanon"));
                    subEntry.set("evaloroutemailanon", dy.getString("evaloroutemailanon"));
                    subEntry.set("evaloroutcompanyanon", dy.getString("evaloroutcompanyanon"));
                    subEntry.set("evaloroutadminorganon", dy.getString("evaloroutadminorganon"));
                    subEntry.set("evaloroutposanon", dy.getString("evaloroutposanon"));
                    subEntry.set("evaloroutstdposanon", dy.getString("evaloroutstdposanon"));
                    subEntry.set("evaloroutjobanon", dy.getString("evaloroutjobanon"));
                    subEntryColl.add(subEntry);
                }

            }
            // 更新父界面
            parentView.updateView("anonoutsidersubentry");
            view.sendFormAction(parentView);
        } catch (Exception exception) {
            LOG.error("synAddOuterEvaluatorEntryToParent error: ", exception);
        }
    }


    /**
     * Keeps the parent outsider sub-entries in line after rows are removed here. An empty local
     * list nulls the parent property, and otherwise the parent rows are rebuilt when their count
     * differs.
     */
    public static void syncDeleteEvaluatorEntryToParent(IFormView view) {
        try {
            List<Long> contentIds = view.getFormShowParameter().getCustomParam("contententryentityids");
            IFormView parentView = view.getParentView();
            if (contentIds == null || contentIds.size() <= 0 || parentView == null) {
                return;
            }
            DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("contententryentity");
            if (entryEntity == null || entryEntity.size() <= 0) {
                return;
            }
            // 外部评估人信息
            DynamicObjectCollection entity = view.getModel().getEntryEntity("outerentryentity");
            // With no outsider rows left here, anonoutsidersubentry is set to null on every
            // selected parent row, both controls are refreshed and the method returns early.
            if (entity == null || entity.size() == 0) {
                //外部评估人为0 清空
                for (DynamicObject entry : entryEntity) {
                    if (!contentIds.contains(entry.getLong("id"))) {
                        continue;
                    }
                    entry.set("anonoutsidersubentry", null);
                }
                // 更新父界面
                parentView.updateView("contententryentity");
                parentView.updateView("anonoutsidersubentry");
                view.sendFormAction(parentView);
                return;
            }

            for (DynamicObject entry : entryEntity) {
                if (!contentIds.contains(entry.getLong("id"))) {
                    continue;
                }
                // 同步信息
                DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("anonoutsidersubentry");
                DynamicObjectType subEntryType = subEntryColl.getDynamicObjectType();
                // An equal count is taken to mean no row was removed, so that parent row is
                // skipped. For example, 3 parent rows against 2 here causes a rebuild to 2, while
                // 2 against 2 keeps the parent rows unchanged.
                if (subEntryColl.size() == entity.size()) {
                    continue;
                }
                subEntryColl.clear();
                for (DynamicObject dy : entity) {
                    DynamicObject subEntry = new DynamicObject(subEntryType);
                    subEntry.set("id", ORM.create().genLongId(subEntryType));
                    subEntry.set("evaloroutnameanon", dy.getString("evaloroutnameanon"));
                    subEntry.set("evalorouttelanon", dy.getString("evalorouttelanon"));
                    subEntry.set("evaloroutemailanon", dy.getString("evaloroutemailanon"));
                    subEntry.set("evaloroutcompanyanon", dy.getString("evaloroutcompanyanon"));
                    subEntry.set("evaloroutadminorganon", dy.getString("evaloroutadminorganon"));
                    subEntry.set("evaloroutposanon", dy.getString("evaloroutposanon"));
                    subEntry.set("evaloroutstdposanon", dy.getString("evaloroutstdposanon"));
                    subEntry.set("evaloroutjobanon", dy.getString("evaloroutjobanon"));
                    subEntryColl.add(subEntry);
                }

            }
            // 更新父界面
            parentView.updateView("anonoutsidersubentry");
            view.sendFormAction(parentView);
        } catch (Exception exception) {
            LOG.error("syncDeleteEvaluatorEntryToParent error: ", exception);
        }
    }

    /**
     * Copies one edited outsider cell to the parent. The edited row comes from changeData's row
     * index and the value from its new value, and both are written to field name of the same
     * position in each selected parent row.
     */
    public static void syncOuterEvaluatorInfoToParent(IFormView view, String name, ChangeData changeData) {
        try {
            List<Long> contentIds = view.getFormShowParameter().getCustomParam("contententryentityids");
            IFormView parentView = view.getParentView();
            if (contentIds == null || contentIds.size() <= 0 || parentView == null) {
                return;
            }
            DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("contententryentity");
            if (entryEntity == null || entryEntity.size() <= 0) {
                return;
            }

            // Row index and new value are read once and applied to every selected parent row.
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();

            DynamicObjectCollection entity = view.getModel().getEntryEntity("outerentryentity");

            for (DynamicObject entry : entryEntity) {
                if (!contentIds.contains(entry.getLong("id"))) {
                    continue;
                }
                // 同步外部评估人信息
                DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("anonoutsidersubentry");

                //外部评估人信息有增删，则需要先插入所有行
                if (subEntryColl.size() != entity.size()) {
                    synAddOuterEvaluatorEntryToParent(view);
                    return;
                }

                int index = 0;
                // Walks the rows with a counter to reach position rowIndex, sets the field there
                // and stops. An index beyond the collection changes nothing.
                for (DynamicObject subEntry : subEntryColl) {
                    if (index == rowIndex) {
                        subEntry.set(name, newValue);
                        break;
                    }
                    index++;
                }
            }
            // 更新父界面
            parentView.updateView("anonoutsidersubentry");

            view.sendFormAction(parentView);
        } catch (Exception exception) {
            LOG.error("syncOuterEvaluatorInfoToParent error: ", exception);
        }

    }

    /**
     * Copies the evaluator settings of this view's first content row into the given content
     * object, so content[0] acts as the source. This covers the max count, the scope, the outsider
     * flag when in mode "2", and copies of both sub-entries with new ids.
     */
    public static void syncAnonEvaluatorInfoToContent(IFormView view, DynamicObject content) {
        if (view == null || content == null) {
            return;
        }
        try {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("contententryentity");
            if (entryEntity == null || entryEntity.size() == 0) {
                return;
            }
            // Only row 0 is read, and any other content rows are ignored as a source.
            DynamicObject firstContent = entryEntity.get(0);
            //评估人数
            content.set("evaluatornummax", firstContent.get("evaluatornummax"));

            //评估人范围
            DynamicObjectCollection scopeCollection = firstContent.getDynamicObjectCollection("evaluatorscope");
            if (HRCollUtil.isNotEmpty(scopeCollection)) {
                for (DynamicObject scope : scopeCollection) {
                    // Index 0 of each scope row is set to null in place. These are the same
                    // objects held by firstContent, so its rows change as well before the
                    // collection is assigned to content.
                    scope.set(0, null);
                }
                content.set("evaluatorscope", scopeCollection);
            }

            //是否设置外部评估人
            String realOrAnon = view.getModel().getDataEntity().getString("realorcryptonym");
            // The outsider flag is copied only when realorcryptonym is "2".
            if (HRStringUtils.equals("2", realOrAnon)) {
                content.set("setouterevaluator", firstContent.get("setouterevaluator"));
            }
            // 评估主体信息
            DynamicObjectCollection evaluatorSubEntry = firstContent.getDynamicObjectCollection("evaluatoranonsubentry");
            // Target sub-entries are replaced only when the source has rows. An empty source
            // leaves content's existing sub-entries as they were. The same holds for the outsider
            // block below.
            if (evaluatorSubEntry != null && evaluatorSubEntry.size() > 0) {
                // 同步信息
                DynamicObjectCollection subEntryColl = content.getDynamicObjectCollection("evaluatoranonsubentry");
                DynamicObjectType subEntryType = subEntryColl.getDynamicObjectType();
                subEntryColl.clear();
                for (DynamicObject dy : evaluatorSubEntry) {
                    DynamicObject subEntry = new DynamicObject(subEntryType);
                    subEntry.set("id", ORM.create().genLongId(subEntryType));
                    subEntry.set("evalbodynameanon", dy.getString("evalbodynameanon"));
                    subEntry.set("evalbodyweightanon", dy.getInt("evalbodyweightanon"));
                    subEntry.set("participantnumber", dy.getInt("participantnumber"));
                    subEntry.set("descriptionanon", dy.getString("descriptionanon"));
                    subEntry.set("accountanon", dy.getString("accountanon"));
                    subEntry.set("passwordanon", dy.getString("passwordanon"));
                    subEntryColl.add(subEntry);
                }
            }
            // 外部评估人信息
            DynamicObjectCollection outerSubEntry = firstContent.getDynamicObjectCollection("anonoutsidersubentry");
            if (outerSubEntry != null && outerSubEntry.size() > 0) {
                // 同步信息
                DynamicObjectCollection subEntryColl = content.getDynamicObjectCollection("anonoutsidersubentry");
                DynamicObjectType subEntryType = subEntryColl.getDynamicObjectType();
                subEntryColl.clear();
                for (DynamicObject dy : outerSubEntry) {
                    DynamicObject subEntry = new DynamicObject(subEntryType);
                    subEntry.set("id", ORM.create().genLongId(subEntryType));
                    subEntry.set("evaloroutnameanon", dy.getString("evaloroutnameanon"));
                    subEntry.set("evalorouttelanon", dy.getString("evalorouttelanon"));
                    subEntry.set("evaloroutemailanon", dy.getString("evaloroutemailanon"));
                    subEntry.set("evaloroutcompanyanon", dy.getString("evaloroutcompanyanon"));
                    subEntry.set("evaloroutadminorganon", dy.getString("evaloroutadminorganon"));
                    subEntry.set("evaloroutposanon", dy.getString("evaloroutposanon"));
                    subEntry.set("evaloroutstdposanon", dy.getString("evaloroutstdposanon"));
                    subEntry.set("evaloroutjobanon", dy.getString("evaloroutjobanon"));
                    subEntryColl.add(subEntry);
                }
            }
            // The refresh targets this view's own controls, not a parent view.
            view.updateView("contententryentity");
            view.updateView("evaluatoranonsubentry");
            view.updateView("anonoutsidersubentry");

        } catch (Exception exception) {
            // Unlike the sync methods, a failure here is also shown to the user as a tip, besides
            // being logged.
            view.showTipNotification("syncAnonEvaluatorInfoToContent error");
            LOG.error("syncAnonEvaluatorInfoToContent error: ", exception);
        }
    }
}
