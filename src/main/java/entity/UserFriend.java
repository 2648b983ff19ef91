/*
 * Serializable bean for a friend entry: id, name and photo strings, plus a question id, a question
 * uid, question content and two boolean flags. Every field is reached only through plain getters
 * and setters, and no method checks or links values, so the flags and the question fields can be
 * set independently of each other.
 */
package entity;

import java.io.Serializable;

public class UserFriend implements Serializable {
    /**
     * The boolean accessors drop the "is" prefix from their setters and keep the field spelling,
     * so the pairs are isQuesiton/setQuesiton and isQuestionPush/setQuestionPush.
     */
    private boolean isQuesiton;
    private boolean isQuestionPush;
    private String question_Content;
    private String question_id;
    private String question_uid;
    private String ufID;
    private String ufName;
    private String ufPhoto;

    public String getQuestion_uid() {
        return question_uid;
    }

    public void setQuestion_uid(String question_uid) {
        this.question_uid = question_uid;
    }

    public String getQuestion_Content() {
        return question_Content;
    }

    public void setQuestion_Content(String question_Content) {
        this.question_Content = question_Content;
    }

    public String getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public boolean isQuestionPush() {
        return isQuestionPush;
    }

    public void setQuestionPush(boolean isQuestionPush) {
        this.isQuestionPush = isQuestionPush;
    }

    public boolean isQuesiton() {
        return isQuesiton;
    }
    public void setQuesiton(boolean isQuesiton) {
        this.isQuesiton = isQuesiton;
    }
    public String getUfID() {
        return ufID;
    }
    public void setUfID(String ufID) {
        this.ufID = ufID;
    }
    public String getUfName() {
        return ufName;
    }
    public void setUfName(String ufName) {
        this.ufName = ufName;
    }
    public String getUfPhoto() {
        return ufPhoto;
    }
    public void setUfPhoto(String ufPhoto) {
        this.ufPhoto = ufPhoto;
    }


}
