// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——消息模板数据对象。
package kd.hrmp.bes.business.domain.msg;

/**
 * 消息模板：发送渠道（逗号分隔：email 邮件、sms 短信、system 系统消息）、邮件主题、邮件正文、短信模板、系统消息模板。
 */
public class EvalMsgTempDO {
    private String sendChannel;
    private String emailTheme;
    private String emailRichText_tag;
    private String smsTemplate;
    private String sysTemplate;

    public String getSendChannel() {
        return sendChannel;
    }

    public void setSendChannel(String sendChannel) {
        this.sendChannel = sendChannel;
    }

    public String getEmailTheme() {
        return emailTheme;
    }

    public void setEmailTheme(String emailTheme) {
        this.emailTheme = emailTheme;
    }

    public String getEmailRichText_tag() {
        return emailRichText_tag;
    }

    public void setEmailRichText_tag(String emailRichText_tag) {
        this.emailRichText_tag = emailRichText_tag;
    }

    public String getSmsTemplate() {
        return smsTemplate;
    }

    public void setSmsTemplate(String smsTemplate) {
        this.smsTemplate = smsTemplate;
    }

    public String getSysTemplate() {
        return sysTemplate;
    }

    public void setSysTemplate(String sysTemplate) {
        this.sysTemplate = sysTemplate;
    }
}
