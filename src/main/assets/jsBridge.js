(function () {
    if (window.JsBridge) {
        return;
    }
    var callbacks = {};
    var nextId = 1;
    window.JsBridge = {
        call: function (action, data, callback) {
            var callbackId = String(nextId++);
            callbacks[callbackId] = callback;
            console.log('jsBridgeCall:' + JSON.stringify({action: action, callbackId: callbackId, data: data}));
        },
        callback: function (obj) {
            var callback = callbacks[obj.callbackId];
            delete callbacks[obj.callbackId];
            if (callback) {
                callback(obj.data);
            }
        }
    };
})();
