/*
 * Scores a held-out document's log-likelihood word by word from left to right, estimating topic
 * proportions deterministically instead of by sampling. For each position, updateTheta fits the
 * document's topic mixture to the preceding words only, and getLikelihood gives the current word's
 * probability as Σ_k φ_kw·θ_k; the logs are summed. The thetas array is shared across positions,
 * so each fit starts from the previous position's estimate.
 */
package com.dravavik.lda.eval;

import com.lhy.tool.ToolException;
import com.lhy.tool.util.Utils;
import com.dravavik.topicmodel.data.Dataset;

import java.util.Arrays;

/**
 *  @category Implementation of left to right evaluation method.
 *
 */

public class LeftToRightEMEvaluation extends Evaluation {
    public LeftToRightEMEvaluation(Dataset testData, EvaluationModel evalModel) {
        super(testData, evalModel);
    }

    @Override
    public String getTitle() {
        return "EM-LeftToRight";
    }

    /**
     *   @description Evaluate model log-likelihood of a document, word by word
     *                 from left to right
     *
     * @param doc
     * @return log-likelihood
     */
	@Override
    public double modelLogLikelihood(int doc) throws ToolException {
        if (doc % 1000 == 0) printStep(doc);

        double logLikelihood = 0;
        double alpha_sum = Utils.sum(evalModel.getAlphas());
        double[] thetas = new double[evalModel.getTopicNum()];

        for (int position = 0; position < testData.getDocument(doc).wordNum; position++) {
            // Passing true predicts the word at position from the words before it only.
            updateTheta(doc, position, thetas, alpha_sum, true);
            logLikelihood += Math.log(getLikelihood(doc, position, thetas));
        }
        return logLikelihood;
    }

    private void updateTheta(int doc, int position, double[] thetas,
                             double alpha_sum, boolean notIncludeCurrentPosition) throws ToolException {

        double[] thetas_old = null;
        do {
            // Alternates responsibilities of earlier words under thetas_old with smoothed
            // re-estimation until the L1 change is at most 1e-05. At position 0, length is 0, so
            // theta_k = alpha_k / alpha_sum; alphas [1, 3] give [0.25, 0.75], and a second pass
            // repeats this and ends the loop.
            thetas_old = Arrays.copyOf(thetas, thetas.length);
            Arrays.fill(thetas, 0.0);

            int length = notIncludeCurrentPosition ? position : position + 1;
            for (int pos = 0; pos < length; pos++) {
                double[] prob = new double[evalModel.getTopicNum()];
                double sum = 0.0;
                int word = testData.getDocument(doc).words[pos];

                for (int topic = 0; topic < evalModel.getTopicNum(); topic++) {
                    sum += prob[topic] = evalModel.getWordProb()
                            [topic][word] * thetas_old[topic];
                }

                for (int topic = 0; topic < evalModel.getTopicNum(); topic++) {
                    // Each word's responsibilities sum to 1, so the totals sum to length and theta
                    // sums to 1 after the division below.
                    thetas[topic] += prob[topic] / sum;
                }
            }

            for (int topic = 0; topic < evalModel.getTopicNum(); topic++) {
                thetas[topic] = (thetas[topic] + evalModel.getAlphas()[topic])
                                                              / (length + alpha_sum);
            }
        } while (Utils.sumOfDiffAbs(thetas, thetas_old) > 1e-05);

    }

    /**
     * Mixture probability of the word at position under the fitted thetas.
     */
    private double getLikelihood(int doc, int position, double[] thetas) {
        int word = testData.getDocument(doc).words[position];

        double likelihood = 0.0;
        for (int topic = 0; topic < evalModel.getTopicNum(); topic++) {
            likelihood += evalModel.getWordProb()[topic][word] * thetas[topic];
        }
        return likelihood;
    }

}
