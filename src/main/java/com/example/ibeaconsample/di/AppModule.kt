/*
 * A hand-written service locator that builds the app's object graph on demand. Long-lived pieces
 * are created on their provider's first call and kept in nullable private fields: the scanner,
 * storage, database, repositories, detectors, a few use cases and the MainViewModel. Most use
 * cases and view models are built anew on every call, but they wrap those kept repositories.
 * Dependencies are built in layers: a Context feeds data sources, which feed repositories, then
 * use cases, then view models. RetrofitClient must receive the network-logging use case before its
 * services are read, and the two API providers make sure of that themselves. clear() empties every
 * field and the flag, so later calls build a fresh graph.
 */
package com.example.ibeaconsample.di

import android.app.Application
import android.content.Context

import com.example.ibeaconsample.data.api.RetrofitClient
import com.example.ibeaconsample.data.database.AppDatabase
import com.example.ibeaconsample.data.datasource.BeaconScanner
import com.example.ibeaconsample.data.datasource.BeaconStorage
import com.example.ibeaconsample.data.datasource.PermissionManager
import com.example.ibeaconsample.data.datasource.SecureStorage
import com.example.ibeaconsample.data.datasource.StepBasedMovementDetector
import com.example.ibeaconsample.data.datasource.UserActivityManager
import com.example.ibeaconsample.data.datasource.algorithm.ClosestBeaconDetector
import com.example.ibeaconsample.data.parser.IBeaconParser
import com.example.ibeaconsample.data.repository.BeaconApiRepositoryImpl
import com.example.ibeaconsample.data.repository.BeaconCacheRepositoryImpl
import com.example.ibeaconsample.data.repository.BeaconRepositoryImpl
import com.example.ibeaconsample.data.repository.EventRepositoryImpl
import com.example.ibeaconsample.data.repository.NetworkEventRepositoryImpl
import com.example.ibeaconsample.data.repository.UserRepositoryImpl
import com.example.ibeaconsample.domain.repository.BeaconApiRepository
import com.example.ibeaconsample.domain.repository.BeaconCacheRepository
import com.example.ibeaconsample.domain.repository.BeaconRepository
import com.example.ibeaconsample.domain.repository.EventRepository
import com.example.ibeaconsample.domain.repository.NetworkEventRepository
import com.example.ibeaconsample.domain.repository.UserRepository
import com.example.ibeaconsample.domain.usecase.ActivityRecognitionUseCase
import com.example.ibeaconsample.domain.usecase.CheckRegistrationUseCase
import com.example.ibeaconsample.domain.usecase.GetRegisteredBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.LoadProductionBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.LogEventUseCase
import com.example.ibeaconsample.domain.usecase.LogNetworkEventUseCase
import com.example.ibeaconsample.domain.usecase.MonitorBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.ObserveEventsUseCase
import com.example.ibeaconsample.domain.usecase.ObserveNetworkEventsUseCase
import com.example.ibeaconsample.domain.usecase.ParseBeaconUseCase
import com.example.ibeaconsample.domain.usecase.RangeBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.RegisterBeaconUseCase
import com.example.ibeaconsample.domain.usecase.RegisterUserUseCase
import com.example.ibeaconsample.domain.usecase.ScanBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.SendLocationReportUseCase
import com.example.ibeaconsample.domain.usecase.UnregisterBeaconUseCase
import com.example.ibeaconsample.presentation.viewmodel.BeaconDiscoveryViewModel
import com.example.ibeaconsample.presentation.viewmodel.MainViewModel
import com.example.ibeaconsample.presentation.viewmodel.PermissionRequiredViewModel
import com.example.ibeaconsample.presentation.viewmodel.RegisteredBeaconsViewModel
import com.example.ibeaconsample.presentation.viewmodel.ScannerViewModel
import com.example.ibeaconsample.presentation.viewmodel.SettingsViewModel
import com.example.ibeaconsample.presentation.viewmodel.UserRegistrationViewModel

/**
 * Manual DI container for the app.
 * Provides dependencies through a singleton pattern without external DI frameworks.
 */
object AppModule {

    /**
     * Each field stays null until its provider first runs and afterwards holds the instance that
     * provider returns on every later call; only clear() puts it back to null.
     */
    private var beaconScanner: BeaconScanner? = null
    private var beaconStorage: BeaconStorage? = null
    private var beaconRepository: BeaconRepository? = null
    private var eventRepository: EventRepository? = null
    private var networkEventRepository: NetworkEventRepository? = null
    private var appDatabase: AppDatabase? = null
    private var secureStorage: SecureStorage? = null
    private var userRepository: UserRepository? = null
    private var closestBeaconDetector: ClosestBeaconDetector? = null
    private var logNetworkEventUseCase: LogNetworkEventUseCase? = null
    /**
     * Guards RetrofitClient.initialize so it runs once between clears; it is separate from the
     * logNetworkEventUseCase field because that use case can exist without having been handed to
     * the client yet.
     */
    private var isNetworkLoggingInitialized = false
    private var permissionManager: PermissionManager? = null
    private var userActivityManager: UserActivityManager? = null
    private var stepBasedMovementDetector: StepBasedMovementDetector? = null
    private var activityRecognitionUseCase: ActivityRecognitionUseCase? = null
    private var beaconCacheRepository: BeaconCacheRepository? = null
    private var beaconApiRepository: BeaconApiRepository? = null
    private var loadProductionBeaconsUseCase: LoadProductionBeaconsUseCase? = null
    /**
     * Unlike the other view models, which providers construct on each call, this one is kept here,
     * so every caller shares one instance and its state.
     */
    private var mainViewModel: MainViewModel? = null

    /**
     * Provides the BeaconScanner instance.
     */
    fun provideBeaconScanner(context: Context): BeaconScanner {
        // Lazy caching with no locking. The scanner keeps the application context, so the first
        // caller's Activity is not retained.
        return beaconScanner ?: BeaconScanner(context.applicationContext).also {
            // The new scanner is stored before it is returned, so the second and later calls skip
            // construction and ignore their context argument.
            beaconScanner = it
        }
    }

    /**
     * Provides the BeaconStorage instance.
     */
    fun provideBeaconStorage(context: Context): BeaconStorage {
        // The storage opens its preferences with this context and keeps only them, not the context.
        return beaconStorage ?: BeaconStorage(context).also {
            beaconStorage = it
        }
    }

    /**
     * Provides the BeaconRepository instance.
     */
    fun provideBeaconRepository(context: Context): BeaconRepository {
        // A first call here can cascade: the detector provider may in turn create the
        // UserActivityManager and StepBasedMovementDetector singletons, so one call can build five
        // objects.
        return beaconRepository ?: BeaconRepositoryImpl(
            scanner = provideBeaconScanner(context),
            storage = provideBeaconStorage(context),
            closestBeaconDetector = provideClosestBeaconDetector(context)
        ).also {
            beaconRepository = it
        }
    }

    /**
     * Provides the ScanBeaconsUseCase.
     */
    fun provideScanBeaconsUseCase(context: Context): ScanBeaconsUseCase {
        // The use case is new each time, but the repository inside it is the cached one, so every
        // beacon use case below shares one scanner and one storage.
        return ScanBeaconsUseCase(provideBeaconRepository(context))
    }

    /**
     * Provides the RegisterBeaconUseCase.
     */
    fun provideRegisterBeaconUseCase(context: Context): RegisterBeaconUseCase {
        return RegisterBeaconUseCase(provideBeaconRepository(context))
    }

    /**
     * Provides the UnregisterBeaconUseCase.
     */
    fun provideUnregisterBeaconUseCase(context: Context): UnregisterBeaconUseCase {
        return UnregisterBeaconUseCase(provideBeaconRepository(context))
    }

    /**
     * Provides the GetRegisteredBeaconsUseCase.
     */
    fun provideGetRegisteredBeaconsUseCase(context: Context): GetRegisteredBeaconsUseCase {
        return GetRegisteredBeaconsUseCase(provideBeaconRepository(context))
    }

    /**
     * Provides the RangeBeaconsUseCase.
     */
    fun provideRangeBeaconsUseCase(context: Context): RangeBeaconsUseCase {
        return RangeBeaconsUseCase(provideBeaconRepository(context))
    }

    /**
     * Gets the singleton AppDatabase instance.
     */
    fun provideAppDatabase(context: Context): AppDatabase {
        // getInstance is asked only while the local field is null; after clear() it is asked
        // again, and the result becomes the new cached database.
        return appDatabase ?: AppDatabase.getInstance(context).also {
            appDatabase = it
        }
    }

    /**
     * Provides the EventRepository instance.
     */
    fun provideEventRepository(context: Context): EventRepository {
        // The DAO is taken from the cached database, so the first call here may be the one that
        // opens it.
        return eventRepository ?: EventRepositoryImpl(
            eventDao = provideAppDatabase(context).eventDao()
        ).also {
            eventRepository = it
        }
    }

    /**
     * Provides the LogEventUseCase.
     */
    fun provideLogEventUseCase(context: Context): LogEventUseCase {
        return LogEventUseCase(provideEventRepository(context))
    }

    /**
     * Provides the ObserveEventsUseCase.
     */
    fun provideObserveEventsUseCase(context: Context): ObserveEventsUseCase {
        // Logging and observing use cases wrap the same cached EventRepository instance.
        return ObserveEventsUseCase(provideEventRepository(context))
    }

    /**
     * Provides the MonitorBeaconsUseCase.
     */
    fun provideMonitorBeaconsUseCase(context: Context): MonitorBeaconsUseCase {
        return MonitorBeaconsUseCase(provideBeaconRepository(context))
    }

    /**
     * Provides the ParseBeaconUseCase.
     */
    fun provideParseBeaconUseCase(): ParseBeaconUseCase {
        // Needs neither context nor cached state: the lambda simply passes each scan result to
        // IBeaconParser.parseIBeacon.
        return ParseBeaconUseCase { scanResult ->
            IBeaconParser.parseIBeacon(scanResult)
        }
    }

    /**
     * Provides the ScannerViewModel.
     */
    fun provideScannerViewModel(context: Context): ScannerViewModel {
        // Four of the six use cases share the cached BeaconRepository, and the log and observe
        // pair share the EventRepository, so this view model sees the same data sources as the
        // other screens even though it is itself new.
        return ScannerViewModel(
            scanBeaconsUseCase = provideScanBeaconsUseCase(context),
            registerBeaconUseCase = provideRegisterBeaconUseCase(context),
            getRegisteredBeaconsUseCase = provideGetRegisteredBeaconsUseCase(context),
            rangeBeaconsUseCase = provideRangeBeaconsUseCase(context),
            logEventUseCase = provideLogEventUseCase(context),
            observeEventsUseCase = provideObserveEventsUseCase(context)
        )
    }

    /**
     * Provides the RegisteredBeaconsViewModel.
     */
    fun provideRegisteredBeaconsViewModel(context: Context): RegisteredBeaconsViewModel {
        // Built fresh per call; its three use cases all reach the same BeaconRepository as
        // ScannerViewModel's.
        return RegisteredBeaconsViewModel(
            getRegisteredBeaconsUseCase = provideGetRegisteredBeaconsUseCase(context),
            unregisterBeaconUseCase = provideUnregisterBeaconUseCase(context),
            rangeBeaconsUseCase = provideRangeBeaconsUseCase(context)
        )
    }

    /**
     * Provides the SettingsViewModel.
     */
    fun provideSettingsViewModel(context: Context): SettingsViewModel {
        // Through provideCheckRegistrationUseCase this reaches provideUserRepository, so opening
        // settings can initialize network logging and open the database for the network event DAO.
        return SettingsViewModel(
            context = context.applicationContext,
            checkRegistrationUseCase = provideCheckRegistrationUseCase(context)
        )
    }

    /**
     * Provides the BeaconDiscoveryViewModel.
     */
    fun provideBeaconDiscoveryViewModel(context: Context): BeaconDiscoveryViewModel {
        // Receives the application context, so the view model does not hold the Activity or
        // Fragment that asked for it.
        return BeaconDiscoveryViewModel(
            context = context.applicationContext,
            scanBeaconsUseCase = provideScanBeaconsUseCase(context),
            registerBeaconUseCase = provideRegisterBeaconUseCase(context),
            getRegisteredBeaconsUseCase = provideGetRegisteredBeaconsUseCase(context)
        )
    }

    /**
     * Provides the ClosestBeaconDetector instance.
     */
    fun provideClosestBeaconDetector(context: Context): ClosestBeaconDetector {
        // The run block executes only while no detector is cached; later calls return the stored
        // one without touching preferences.
        return closestBeaconDetector ?: run {
            // The fixed file name means a detector built after clear() opens the same preferences
            // file, so whatever the previous detector wrote there is still visible to it.
            val sharedPreferences = context.applicationContext.getSharedPreferences(
                "closest_beacon_detector_prefs",
                Context.MODE_PRIVATE
            )
            // Both helpers come from their own providers, so the detector and any other user of
            // them share the same UserActivityManager and StepBasedMovementDetector.
            ClosestBeaconDetector(
                sharedPreferences = sharedPreferences,
                userActivityManager = provideUserActivityManager(context),
                stepBasedMovementDetector = provideStepBasedMovementDetector(context)
            ).also {
                closestBeaconDetector = it
            }
        }
    }

    /**
     * Provides the SecureStorage instance.
     */
    fun provideSecureStorage(context: Context): SecureStorage {
        // Constructed with the application context and kept until clear().
        return secureStorage ?: SecureStorage(context.applicationContext).also {
            secureStorage = it
        }
    }

    /**
     * Provides the UserRepository instance.
     */
    fun provideUserRepository(context: Context): UserRepository {
        // Ensure network logging is initialized before creating repository
        initializeNetworkLogging(context)

        // Logging must be wired into RetrofitClient before userApiService is read here,
        // which is why initializeNetworkLogging runs first on every call, even when the repository
        // is already cached and the call is a cheap flag check.
        return userRepository ?: UserRepositoryImpl(
            api = RetrofitClient.userApiService,
            secureStorage = provideSecureStorage(context)
        ).also {
            // All three user use cases below wrap this one instance.
            userRepository = it
        }
    }

    /**
     * Provides the RegisterUserUseCase.
     */
    fun provideRegisterUserUseCase(context: Context): RegisterUserUseCase {
        return RegisterUserUseCase(provideUserRepository(context))
    }

    /**
     * Provides the CheckRegistrationUseCase.
     */
    fun provideCheckRegistrationUseCase(context: Context): CheckRegistrationUseCase {
        // Each call creates a new use case, but the UserRepository behind it is shared, which also
        // means each call performs the cheap logging-flag check.
        return CheckRegistrationUseCase(provideUserRepository(context))
    }

    /**
     * Provides the SendLocationReportUseCase.
     */
    fun provideSendLocationReportUseCase(context: Context): SendLocationReportUseCase {
        return SendLocationReportUseCase(provideUserRepository(context))
    }

    /**
     * Provides the UserRegistrationViewModel.
     */
    fun provideUserRegistrationViewModel(context: Context): UserRegistrationViewModel {
        // New per call; its only dependency reaches the network through the shared UserRepository.
        return UserRegistrationViewModel(
            registerUserUseCase = provideRegisterUserUseCase(context)
        )
    }

    /**
     * Provides the PermissionManager instance.
     */
    fun providePermissionManager(context: Context): PermissionManager {
        // Cached with the application context so permission checks do not keep a screen alive.
        return permissionManager ?: PermissionManager(context.applicationContext).also {
            permissionManager = it
        }
    }

    /**
     * Provides the PermissionRequiredViewModel.
     */
    fun providePermissionRequiredViewModel(context: Context): PermissionRequiredViewModel {
        // The cast succeeds only when applicationContext is an Application instance; otherwise it
        // throws ClassCastException.
        return PermissionRequiredViewModel(
            application = context.applicationContext as Application,
            permissionManager = providePermissionManager(context)
        )
    }

    /**
     * Provides the UserActivityManager instance.
     */
    fun provideUserActivityManager(context: Context): UserActivityManager {
        // Shared by the closest-beacon detector and any direct caller.
        return userActivityManager ?: UserActivityManager(context.applicationContext).also {
            userActivityManager = it
        }
    }

    /**
     * Provides the StepBasedMovementDetector instance.
     */
    fun provideStepBasedMovementDetector(context: Context): StepBasedMovementDetector {
        // Shared the same way as the activity manager; created lazily on first request.
        return stepBasedMovementDetector ?: StepBasedMovementDetector(context.applicationContext).also {
            stepBasedMovementDetector = it
        }
    }

    /**
     * Provides the ActivityRecognitionUseCase instance.
     */
    fun provideActivityRecognitionUseCase(context: Context): ActivityRecognitionUseCase {
        // Cached independently of the activity manager and movement detector; nothing else in this
        // module depends on it.
        return activityRecognitionUseCase ?: ActivityRecognitionUseCase(context.applicationContext).also {
            activityRecognitionUseCase = it
        }
    }

    /**
     * Provides the BeaconCacheRepository instance.
     */
    fun provideBeaconCacheRepository(context: Context): BeaconCacheRepository {
        // Holds the application context and is shared with LoadProductionBeaconsUseCase.
        return beaconCacheRepository ?: BeaconCacheRepositoryImpl(context.applicationContext).also {
            beaconCacheRepository = it
        }
    }

    /**
     * Provides the BeaconApiRepository instance.
     */
    fun provideBeaconApiRepository(context: Context): BeaconApiRepository {
        // Ensure network logging is initialized before creating repository
        initializeNetworkLogging(context)

        // Same ordering as the user repository: RetrofitClient is initialized with the logging use
        // case before beaconApiService is requested.
        return beaconApiRepository ?: BeaconApiRepositoryImpl(
            apiService = RetrofitClient.beaconApiService
        ).also {
            // Caching here means beaconApiService is read from RetrofitClient only once between
            // clears.
            beaconApiRepository = it
        }
    }

    /**
     * Provides the LoadProductionBeaconsUseCase.
     */
    fun provideLoadProductionBeaconsUseCase(context: Context): LoadProductionBeaconsUseCase {
        // A first call pulls in network logging through provideBeaconApiRepository, so it can open
        // the database as well as the cache repository.
        return loadProductionBeaconsUseCase ?: LoadProductionBeaconsUseCase(
            beaconApiRepository = provideBeaconApiRepository(context),
            beaconCacheRepository = provideBeaconCacheRepository(context)
        ).also {
            loadProductionBeaconsUseCase = it
        }
    }

    /**
     * Provides the MainViewModel (singleton).
     */
    fun provideMainViewModel(context: Context): MainViewModel {
        // The context argument matters only on the first call; later calls return the stored view
        // model built with the first caller's application context.
        return mainViewModel ?: MainViewModel(
            context = context.applicationContext,
            loadProductionBeaconsUseCase = provideLoadProductionBeaconsUseCase(context),
            beaconStorage = provideBeaconStorage(context)
        ).also {
            mainViewModel = it
        }
    }

    /**
     * Provides the NetworkEventRepository instance.
     */
    fun provideNetworkEventRepository(context: Context): NetworkEventRepository {
        // Its DAO comes from the same cached database as the event repository's, so both read one
        // database instance.
        return networkEventRepository ?: NetworkEventRepositoryImpl(
            networkEventDao = provideAppDatabase(context).networkEventDao()
        ).also {
            networkEventRepository = it
        }
    }

    /**
     * Provides the LogNetworkEventUseCase.
     */
    fun provideLogNetworkEventUseCase(context: Context): LogNetworkEventUseCase {
        // Cached so the instance given to RetrofitClient during initialization is the same one
        // later callers receive.
        return logNetworkEventUseCase ?: LogNetworkEventUseCase(
            provideNetworkEventRepository(context)
        ).also {
            logNetworkEventUseCase = it
        }
    }

    /**
     * Provides the ObserveNetworkEventsUseCase.
     */
    fun provideObserveNetworkEventsUseCase(context: Context): ObserveNetworkEventsUseCase {
        // New per call, but it observes the same NetworkEventRepository that the logging use case
        // writes through.
        return ObserveNetworkEventsUseCase(provideNetworkEventRepository(context))
    }

    /**
     * Initializes the RetrofitClient with network logging capabilities, once.
     */
    fun initializeNetworkLogging(context: Context) {
        // On the first call the chain runs provideLogNetworkEventUseCase, then
        // provideNetworkEventRepository, then provideAppDatabase, before the client is configured.
        if (!isNetworkLoggingInitialized) {
            val logNetworkEventUseCase = provideLogNetworkEventUseCase(context)
            RetrofitClient.initialize(logNetworkEventUseCase)
            // The flag is set only after initialize returns, so if that call throws, the next
            // provider call tries the whole initialization again.
            isNetworkLoggingInitialized = true
        }
    }

    /**
     * Clears all singleton instances.
     */
    fun clear() {
        // Only references are dropped; nothing is closed or stopped, and objects already handed
        // out keep pointing at the old instances.
        beaconScanner = null
        beaconStorage = null
        beaconRepository = null
        eventRepository = null
        networkEventRepository = null
        appDatabase = null
        secureStorage = null
        userRepository = null
        closestBeaconDetector = null
        logNetworkEventUseCase = null
        // With the flag cleared, the next user or beacon API provider calls
        // RetrofitClient.initialize again, passing a newly built LogNetworkEventUseCase.
        isNetworkLoggingInitialized = false
        permissionManager = null
        userActivityManager = null
        stepBasedMovementDetector = null
        activityRecognitionUseCase = null
        beaconCacheRepository = null
        beaconApiRepository = null
        loadProductionBeaconsUseCase = null
        // Callers that held the previous MainViewModel keep it, while new callers get a fresh one
        // built on fresh dependencies.
        mainViewModel = null
    }
}
