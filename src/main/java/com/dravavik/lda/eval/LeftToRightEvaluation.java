/*
 * Estimates a held-out document's log-likelihood left to right with one chain of sampled topic
 * assignments. At each position, the topics of all earlier words are resampled PARTICLE_NUM times,
 * and the current word's predictive probability is averaged over these sweeps. The word is then
 * added to the counts with a sampled topic. topicCount and topicCountSum count this document's
 * assigned words per topic, and sampling() keeps them in step with document.topics, which it
 * overwrites in testData.
 */
package com.dravavik.lda.eval;

import com.lhy.tool.ToolException;
import com.lhy.tool.util.Utils;
import com.dravavik.topicmodel.data.Dataset;
import com.dravavik.topicmodel.data.Document;

/**
 *  @category Implementation of left to right evaluation method.
 */

public class LeftToRightEvaluation extends Evaluation {

    private static final int PARTICLE_NUM = 100;

    public LeftToRightEvaluation(Dataset testData, EvaluationModel evalModel) {
        super(testData, evalModel);
    }

    @Override
    public String getTitle() {
        return "Sampling-LeftToRight";
    }

    @Override
    public double modelLogLikelihood(int doc) throws ToolException {
        if (doc % 1000 == 0) printStep(doc);
        Document document = testData.getDocument(doc);
        double logLikelihood = 0;
        int[] topicCount = new int[evalModel.getTopicNum()];
        // A one-element array, so sampling() can change the total in place.
        int[] topicCountSum = new int[1];

        for (int position = 0; position < document.wordNum; position++) {
            double likelihood = 0;

            for (int particle = 0; particle < PARTICLE_NUM; particle++) {
                // Each particle is one more sweep over the same state; counts carry over from one
                // particle to the next.
                for (int pos = 0; pos < position; pos++) {
                    sampling(document, pos, topicCount, topicCountSum, true);
                }
                // Computed before the current word is added, so counts cover earlier words only.
                likelihood += calculateLikelihood(document, position, topicCount, topicCountSum);
            }
            // Adds the current word to the counts once, using a fresh draw.
            sampling(document, position, topicCount, topicCountSum, false);
            // Log of the mean over particles, e.g. a mean of 0.002 adds ln 0.002 ≈ −6.21.
            likelihood /= PARTICLE_NUM;
            logLikelihood += Math.log(likelihood);
        }
        return logLikelihood;
    }

    private void sampling(Document document, int pos, int[] topicCount,
                          int[] topicCountSum, boolean notIncludeCurrent) throws ToolException {
        int word = document.words[pos];
        // When notIncludeCurrent is true, this stored topic is the one counted earlier for pos, so
        // removing it keeps the counts exact.
        int topic = document.topics[pos];

        if (notIncludeCurrent) {
            topicCount[topic]--;
            topicCountSum[0]--;
        }

        double[] p = new double[evalModel.getTopicNum()];
        for (topic = 0; topic < evalModel.getTopicNum(); topic++) {
            // Unnormalized conditional: word probability under the topic times the smoothed
            // document count.
            p[topic] = evalModel.getWordProb()[topic][word] *
                       (topicCount[topic] + evalModel.getAlphas()[topic]);
        }

        double sum = Utils.sum(p);
        double u = Math.random();

        // Inverse-CDF draw: the first topic whose running normalized sum exceeds u.
        for (topic = 0; topic < evalModel.getTopicNum(); topic++) {
            p[topic] /= sum;
            if (topic != 0) {
                p[topic] += p[topic-1];
            }
            if (p[topic] > u) {
                break;
            }
        }

        // Rounding, or a word with probability 0 in every topic, can leave topic at topicNum:
        // after the log, the last topic is taken, as for a draw past the last bucket.
        if (topic >= evalModel.getTopicNum()) {
            Utils.err("u=" + u + ", sum=" + sum);
            topic = evalModel.getTopicNum() - 1;
        }

        topicCount[topic]++;
        topicCountSum[0]++;
        document.topics[pos] = topic;
    }

    /**
     * Returns Σ_k φ_kw·(n_k+α_k)/(n+Σα); with all counts zero at position 0, this reduces to Σ_k
     * φ_kw·α_k/Σα.
     */
    private double calculateLikelihood(Document document, int pos, int[] topicCount,
                                      int[] topicCountSum) throws ToolException {
        double likelihood = 0;
        double alpha_sum = Utils.sum(evalModel.getAlphas());
        int word = document.words[pos];

        for (int topic = 0; topic < evalModel.getTopicNum(); topic++) {
            likelihood += evalModel.getWordProb()[topic][word] *
                         (topicCount[topic] + evalModel.getAlphas()[topic])/
                         (topicCountSum[0] + alpha_sum);

        }
        return likelihood;
    }
}
