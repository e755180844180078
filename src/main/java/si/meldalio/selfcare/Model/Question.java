/*
 * Holds a question, its answer and a most-common flag; the fields are public, with setters but no
 * getters.
 */
package si.meldalio.selfcare.Model;

public class Question {
    public String question;
    public String answer;
    public boolean mostCommon;

    public void setQuestion(String question) { this.question = question; }
    public void setAnswer(String answer) { this.answer = answer; }
    public void setMostCommon(boolean mostCommon) { this.mostCommon = mostCommon; }
}
