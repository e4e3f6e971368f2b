/*
 * Binds settings under the mlink.ai prefix: which inference provider to use, the delay for the
 * mock provider, and connection settings for the HTTP provider. isMock and isHttp compare the
 * provider text without regard to case, so a value that matches neither makes both return false.
 * The tests switch to the HTTP provider with mlink.ai.provider=http and set keys such as
 * mlink.ai.http.internal-token and mlink.ai.http.retry.
 */
package qualevex.mllink.ai.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "mlink.ai")
public class InferenceProperties
{
    /**
     * When nothing is configured, the mock provider is used.
     */
    private String provider = "mock";
    /**
     * In milliseconds. The controller test lowers it to 50 through mlink.ai.mock-delay-ms.
     */
    private long mockDelayMs = 800;
    /**
     * Created up front, so getHttp returns null only if setHttp is given null.
     */
    private Http http = new Http();

    public boolean isMock()
    {
        // The call runs on the literal, so a null provider gives false and throws no
        // NullPointerException; null then counts as neither mock nor http.
        return "mock".equalsIgnoreCase(provider);
    }

    public boolean isHttp()
    {
        return "http".equalsIgnoreCase(provider);
    }

    public String getProvider()
    {
        return provider;
    }

    public void setProvider(String provider)
    {
        this.provider = provider;
    }

    public long getMockDelayMs()
    {
        return mockDelayMs;
    }

    public void setMockDelayMs(long mockDelayMs)
    {
        this.mockDelayMs = mockDelayMs;
    }

    public Http getHttp()
    {
        return http;
    }

    public void setHttp(Http http)
    {
        this.http = http;
    }

    /**
     * Bound from mlink.ai.http.*. Unset int fields stay 0, and baseUrl and internalToken stay
     * null.
     */
    public static class Http
    {
        private String baseUrl;
        private String internalToken;
        /**
         * HttpInferenceClientTest sets this to 2 and expects a server error to be tried three
         * times in total.
         */
        private int retry;
        private int connectTimeoutMs;
        private int readTimeoutMs;

        public String getBaseUrl()
        {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl)
        {
            this.baseUrl = baseUrl;
        }

        public String getInternalToken()
        {
            return internalToken;
        }

        public void setInternalToken(String internalToken)
        {
            this.internalToken = internalToken;
        }

        public int getRetry()
        {
            return retry;
        }

        public void setRetry(int retry)
        {
            this.retry = retry;
        }

        public int getConnectTimeoutMs()
        {
            return connectTimeoutMs;
        }

        public void setConnectTimeoutMs(int connectTimeoutMs)
        {
            this.connectTimeoutMs = connectTimeoutMs;
        }

        public int getReadTimeoutMs()
        {
            return readTimeoutMs;
        }

        public void setReadTimeoutMs(int readTimeoutMs)
        {
            this.readTimeoutMs = readTimeoutMs;
        }
    }
}
