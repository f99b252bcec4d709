package ar.velvolio.relojcompanion;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ar.velvolio.relojcompanion";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.4.4";
    public static final int VERSION_CODE = 9;
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String GEMINI_API_KEY = "YOUR_GEMINI_API_KEY";
    public static final String GEMINI_MODELS = "gemini-2.5-flash-lite,gemini-2.5-flash,gemini-2.0-flash-lite,gemini-2.0-flash";

    public static final String GROQ_API_KEY = "YOUR_GROQ_API_KEY";
    public static final String GROQ_MODELS = "llama-3.1-8b-instant,meta-llama/llama-4-scout-17b-16e-instruct,llama-3.3-70b-versatile";
}
