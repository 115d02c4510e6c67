// The app's worker: the app answers its requests through local(), so it has no fetch handler.
self.addEventListener('install', () => self.skipWaiting());
self.addEventListener('activate', event => event.waitUntil(self.clients.claim()));
