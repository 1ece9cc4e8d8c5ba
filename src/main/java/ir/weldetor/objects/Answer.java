package ir.weldetor.objects;

/**
 * One player's answer to one question of a game. answerId is the chosen option id (1 to 4), the
 * result code 0, 1 or 2 of a transfer question, or -1 when unanswered.
 */
public class Answer {
    private int playerId;
    private int questionId;
    private int answerId;

    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public int getAnswerId() {
        return answerId;
    }

    public void setAnswerId(int answerId) {
        this.answerId = answerId;
    }
}
